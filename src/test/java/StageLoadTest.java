/*
 * Loads each of the 18 stages after entering play and checks, ten frames on, the floor colour at
 * either of two points and the player's record, plus a boss on boss stages.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageLoadTest {
    @Test
    public void everyStageLoadsThroughTheLoaderIntoPlay() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        for (int stage = 0; stage != 18; ++stage) {
            host.load(stage);
            int[] frame = host.awaitFrames(10);
            assertTrue("stage " + stage + " shows its floor", Host.FLOOR == Host.rgb(frame, 88, 120) || Host.FLOOR == Host.rgb(frame, 5, 100));
            assertTrue("stage " + stage + " has its player", 1 == ((int[]) host.value("spriteRecords"))[host.get("playerOffset")]);
            // Boss stages are 5, 9, 13 and 17: for these, stage & 3 is 1 and stage is above 1.
            if (1 == (stage & 3) && 1 < stage)
                assertTrue("stage " + stage + " has its boss", 0 < host.player(0) && 0 < host.get("bossMaxHealth"));
        }
    }
}
