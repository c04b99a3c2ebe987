import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossAndEndingTest {
    private static void endsWithItsBoss(Host host, int stage, int type) throws Exception {
        host.load(stage);
        // The boss is the record at bossOffset, and a record's first int is its entity type.
        assertEquals(type, ((int[]) host.value("spriteRecords"))[host.get("bossOffset")]);
        // Putting the boss into state 14, the state a dead record holds, ends it without a fight.
        host.call("dispatch", host.get("bossOffset"), 14);
        host.await(() -> Boolean.TRUE.equals(host.value("stageCleared")), "the end of stage " + stage);
        host.press(Host.SELECT);
        host.await(() -> host.playing(stage + 1), "the stage after stage " + stage);
    }

    @Test
    public void bossesEndTheirStagesAndTheLastOneLeadsToTheEnding() throws Exception {
        Host host = Host.start();
        host.intoPlay();

        // A boss stage ends with its boss: the results, then the next stage.
        endsWithItsBoss(host, 5, 30);
        endsWithItsBoss(host, 13, 45);

        // The last boss, type 46, opens the stage's second sector, whose exit leads to the ending.
        host.load(17);
        assertEquals(46, ((int[]) host.value("spriteRecords"))[host.get("bossOffset")]);
        host.stage17ToEnding();
        // The ending's colour in the top-left corner at (5, 5).
        host.awaitFrame(f -> 0xEECC88 == Host.rgb(f, 5, 5), "the ending");
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        host.awaitFrame(f -> 0xF0D080 == Host.rgb(f, 20, 102) && 0xEECC88 == Host.rgb(f, 170, 190), "the ending picture");
        host.press(Host.SELECT);
        host.await(() -> host.playing(1), "the hub after the ending");
    }
}
