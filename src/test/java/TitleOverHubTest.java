/*
 * Reaches the hub so that progress is saved, opens the first soft key's menu, selects its sixth
 * row and quits with select. It then restarts and checks that the sound screen (mode 3) leads to
 * the title in mode 6 over stage 1, and then to play there.
 */
import org.junit.Test;

public class TitleOverHubTest {
    @Test
    public void aStartWithProgressScrollsTheTitleOverTheHubIntoPlay() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        host.hold(Host.RIGHT, () -> host.playing(1), "the hub after the tutorial");
        host.press(Host.SOFT1);
        for (int row = 0; row != 5; ++row)
            host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.quitWith(Host.SELECT);

        // The second start: the saved language skips its screen, and the title runs over the hub.
        host.restart();
        host.await(() -> 3 == host.get("currentMode"), "the sound screen");
        host.press(Host.SELECT);
        host.await(() -> 6 == host.get("currentMode") && 1 == host.get("currentStage"), "the title over the hub");
        // Two selects pass the title, and play counts only once playStarted turns true.
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        host.await(() -> Boolean.TRUE.equals(host.value("playStarted")) && host.playing(1), "play in the hub");
    }
}
