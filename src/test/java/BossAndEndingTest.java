import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossAndEndingTest {
    @Test
    public void bossesEndTheirStagesAndTheLastOneLeadsToTheEnding() throws Exception {
        Host host = Host.start();
        host.intoPlay();

        // A boss stage ends with its boss: the results, then the next stage.
        host.load(5);
        host.call("dispatch", host.get("barIndex"), 14);
        host.await(() -> Boolean.TRUE.equals(host.value("falling")), "the end of stage 5");
        host.press(Host.SELECT);
        host.await(() -> host.playing(6), "stage 6 after stage 5");
        // Stage 13's boss is type 45.
        host.load(13);
        assertEquals(45, ((int[]) host.value("cellTypes"))[host.get("barIndex")]);
        host.call("dispatch", host.get("barIndex"), 14);
        host.await(() -> Boolean.TRUE.equals(host.value("falling")), "the end of stage 13");
        host.press(Host.SELECT);
        host.await(() -> host.playing(14), "stage 14 after stage 13");

        // The last boss, type 46, opens the stage's second sector, whose exit leads to the ending.
        host.load(17);
        assertEquals(46, ((int[]) host.value("cellTypes"))[host.get("barIndex")]);
        host.call("dispatch", host.get("barIndex"), 14);
        host.await(() -> 1 == host.get("cursorX") && 0 == host.get("dialogTimer"), "stage 17's second sector");
        host.hold(Host.UP, () -> Boolean.TRUE.equals(host.value("falling")), "stage 17's exit");
        host.press(Host.SELECT);
        host.awaitFrame(f -> 0xEECC88 == Host.rgb(f, 5, 5), "the ending");
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        host.awaitFrame(f -> 0xF0D080 == Host.rgb(f, 20, 102) && 0xEECC88 == Host.rgb(f, 170, 190), "the ending picture");
        host.press(Host.SELECT);
        host.await(() -> host.playing(1), "the hub after the ending");
    }
}
