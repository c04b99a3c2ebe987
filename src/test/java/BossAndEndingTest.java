import org.junit.Test;

public class BossAndEndingTest {
    private static void load(Host host, int stage) throws Exception {
        // What the hub's entrances do: name the stage, then go to the loader.
        host.set("mapWidth", stage);
        host.set("nextState", 5);
        host.await(() -> 6 == host.get("currentMode") && stage == host.get("currentStage") && 0 == host.get("dialogTimer"), "play on stage " + stage);
    }

    @Test
    public void bossesEndTheirStagesAndTheLastOneLeadsToTheEnding() throws Exception {
        Host host = Host.start();
        host.intoPlay();

        // A boss stage ends with its boss: the results, then the next stage.
        load(host, 5);
        host.call("dispatch", host.get("barIndex"), 14);
        host.await(() -> Boolean.TRUE.equals(host.value("falling")), "the end of stage 5");
        host.press(Host.SELECT);
        host.await(() -> 6 == host.get("currentStage") && 6 == host.get("currentMode"), "stage 6 after stage 5");

        // The last boss opens the stage's second sector, whose exit leads to the ending.
        load(host, 17);
        host.call("dispatch", host.get("barIndex"), 14);
        host.await(() -> 1 == host.get("cursorX") && 0 == host.get("dialogTimer"), "stage 17's second sector");
        host.hold(Host.UP, () -> Boolean.TRUE.equals(host.value("falling")), "stage 17's exit");
        host.press(Host.SELECT);
        host.awaitFrame(f -> 0xEECC88 == Host.rgb(f, 5, 5), "the ending");
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        host.awaitFrame(f -> 0xF0D080 == Host.rgb(f, 20, 102) && 0xEECC88 == Host.rgb(f, 170, 190), "the ending picture");
        host.press(Host.SELECT);
        host.await(() -> 1 == host.get("currentStage") && 6 == host.get("currentMode"), "the hub after the ending");
    }
}
