/*
 * Fills the save with all four boss bits and full stage entries, writes it, and plays stage 17 to
 * the ending. It then checks that the ending is unlocked and, after two selects, shows its arrows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnlockedEndingTest {
    /**
     * Looks along row 192, from x 0 to 175, for the arrow colour 0xE06000.
     */
    private static boolean arrowShown(int[] frame) {
        for (int x = 0; x != 176; ++x)
            if (0xE06000 == Host.rgb(frame, x, 192))
                return true;
        return false;
    }

    @Test
    public void aSaveWithTheFourBossesAndEveryStagesGemsAndDropsUnlocksTheEnding() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        byte[] save = (byte[]) host.value("saveData");
        save[3] = 15;
        // The twelve three-byte entries at 4, 7, ..., 37 each get 100 and 8 in their second and
        // third bytes.
        for (int entry = 4; entry != 40; entry += 3) {
            save[entry + 1] = 100;
            save[entry + 2] = 8;
        }
        host.call("writeSave");

        host.load(17);
        host.stage17ToEnding();
        host.await(() -> 7 == host.get("currentMode"), "the ending");
        assertEquals(true, host.value("endingUnlocked"));
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        host.awaitFrame(UnlockedEndingTest::arrowShown, "the unlocked ending's arrows");
    }
}
