import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicAndVibrationTest {
    @Test
    public void theChosenSoundPlaysTheTracksAndTheOptionsSwitchToVibration() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        // The sound screen's first row, on a fresh save, switches music on: the title played track 10.
        assertEquals(true, host.value("musicEnabled"));
        assertEquals(10, host.get("lastTrack"));
        host.hold(Host.RIGHT, () -> host.playing(1), "the hub after the tutorial");
        host.hold(Host.UP, () -> host.playing(2), "stage 2");
        assertEquals(4, host.get("lastTrack"));   // the track named by the stage's last byte

        // The menu's options page steps music off, then sound effects on, which vibrates the phone.
        host.press(Host.SOFT1);
        // Three downs reach the fourth row, options; the first SELECT opens it, and each later
        // SELECT steps a setting.
        for (int row = 0; row != 3; ++row)
            host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        assertEquals(false, host.value("musicEnabled"));
        // Counted from here because vibrations is static and holds every count made earlier in the
        // JVM.
        int before = Host.vibrations;
        host.press(Host.SELECT);
        assertEquals(true, host.value("sfxEnabled"));
        assertEquals(before + 1, Host.vibrations);
    }
}
