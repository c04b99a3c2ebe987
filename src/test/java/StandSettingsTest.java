import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StandSettingsTest {
    @Test
    public void theSoundAndLanguageStandsAndTheSaveReset() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        host.hold(Host.RIGHT, () -> host.playing(1), "the hub after the tutorial");

        // The sound stand below the start: left steps music, sound effects (with a vibration), nothing.
        host.hold(Host.DOWN, () -> 125 == host.get("messageId"), "the sound stand");
        // The vibration count is static, so this compares with its value before the press, not
        // with zero.
        int before = Host.vibrations;
        host.press(Host.LEFT);
        assertEquals(true, host.value("sfxEnabled"));
        assertEquals(before + 1, Host.vibrations);
        host.press(Host.LEFT);
        assertEquals(false, host.value("sfxEnabled"));
        assertEquals(false, host.value("musicEnabled"));
        host.press(Host.LEFT);
        assertEquals(true, host.value("musicEnabled"));
        host.press(Host.SELECT);

        // The language stand: down takes the next language at once, OK keeps it in the save.
        host.walk(Host.RIGHT, 3, 140);
        host.hold(Host.DOWN, () -> 6 <= host.get("messageId") && host.get("messageId") < 12, "the language stand");
        // Languages wrap modulo 6, so index 5 steps to 0.
        int language = (host.get("languageIndex") + 1) % 6;
        host.press(Host.DOWN);
        assertEquals(language, host.get("languageIndex"));
        // Each language has its own page, from 6 to 11.
        assertEquals(6 + language, host.get("messageId"));
        host.press(Host.SELECT);
        // The save's byte 1 keeps the language index plus one in its low three bits, so index 2 is
        // stored as 3.
        assertEquals(1 + language, Host.record()[1] & 7);

        // The save reset wipes the progress that reaching the hub saved.
        assertEquals(1, Host.record()[2]);
        host.walk(Host.RIGHT, 3, 384);
        host.hold(Host.DOWN, () -> 82 == host.get("messageId"), "the save reset");
        host.press(Host.SELECT);
        assertEquals(83, host.get("messageId"));
        assertEquals(0, Host.record()[2]);
    }
}
