import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupsTest {
    @Test
    public void aStagesPickupsAreCountedSavedAndShownAtItsGate() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        host.load(2);
        // The hit takes life from 4 to 3, so the refill's return to 4 can be seen.
        host.callOnPlayer("setState", 9);            // a hit: one life point less
        host.await(() -> 0 == host.player(1), "the hero standing again");

        // The column below the start holds the stage's 8 drops.
        host.hold(Host.DOWN, () -> 8 == host.get("dropCount"), "the 8 drops");
        // Between the start and the exit: the life refill, the invincibility, the life container.
        host.walk(Host.UP, 4, 128);
        host.hold(Host.RIGHT, () -> 4 == host.player(2), "the life refill");
        host.hold(Host.RIGHT, () -> 0 != (8192 & host.player(21)), "the invincibility");
        host.hold(Host.RIGHT, () -> 3 == host.get("lifeSlots"), "the life container");
        assertEquals(6, host.player(2));
        // Bit 0 of save byte 4 records the life container.
        assertEquals(1, ((byte[]) host.value("saveData"))[4] & 1);
        host.hold(Host.RIGHT, () -> Boolean.TRUE.equals(host.value("stageCleared")), "the end of stage 2");
        // Byte 6 of the stored record holds the stage's drop count once the stage ends.
        assertEquals(8, Host.record()[6]);
        host.press(Host.SELECT);
        host.await(() -> host.playing(3), "stage 3");

        // In the hub, stage 2's entrance shows the saved drops.
        host.toStage2sEntrance();
        // Two more frames so the entrance has read the saved count.
        host.awaitFrames(2);
        assertEquals(8, host.get("dropCount"));
    }
}
