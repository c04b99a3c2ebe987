import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void finishedStagesAreSavedAndOpenTheNextStageAndTheHubsEntrance() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        // The tutorial's exit leads to the hub, and the save records that it was reached.
        host.hold(Host.RIGHT, () -> host.playing(1), "the hub after the tutorial");
        // saveData[2] holds 1 once the hub is reached, and 3 after stage 2.
        assertEquals(1, ((byte[]) host.value("saveData"))[2]);
        // The hub's way out leads to stage 2 the first time; its exit shows the results, then stage 3.
        host.hold(Host.UP, () -> host.playing(2), "stage 2 from the hub");
        host.hold(Host.RIGHT, () -> Boolean.TRUE.equals(host.value("stageCleared")), "the end of stage 2");
        host.awaitFrame(f -> Host.TEXT_BOX == Host.rgb(f, 150, 130), "the stage's results");
        host.press(Host.SELECT);
        host.await(() -> host.playing(3), "stage 3 after stage 2");

        // Back in the hub from the in-game menu, the entrance to stage 2 now stands, read from the save.
        host.toStage2sEntrance();
        // The entrance stands because saveData[2] now reads 3.
        assertEquals(3, ((byte[]) host.value("saveData"))[2]);
        host.press(Host.SELECT);
        host.await(() -> host.playing(2), "stage 2 from its entrance");
    }
}
