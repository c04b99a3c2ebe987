import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    private static boolean menuShown(int[] frame) {
        // The menu's title box at the top, over the highlighted first row.
        return Host.TEXT_BOX == Host.rgb(frame, 150, 14) && Host.ROW_CHOSEN == Host.rgb(frame, 150, 56);
    }

    @Test
    public void theMenuPausesRestartsAndQuitsTheGame() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        host.press(Host.SOFT1);
        host.awaitFrame(MenuTest::menuShown, "the in-game menu");
        host.press(Host.SOFT2);
        // Once the menu is gone, (150, 56) shows the floor again.
        host.awaitFrame(f -> !menuShown(f) && Host.FLOOR == Host.rgb(f, 150, 56), "play again");

        // The phone taking the screen away pauses the game behind the same menu.
        host.call("hideNotify");
        host.awaitFrame(MenuTest::menuShown, "the menu after a pause");
        host.call("showNotify");
        host.press(Host.SOFT2);

        // Restart, the menu's second row: the hero stands at the stage's start again.
        host.hold(Host.RIGHT, () -> 900 <= host.player(3) >> 8, "a walk away from the start");
        host.press(Host.SOFT1);
        host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.await(() -> 864 == host.player(3) >> 8 && 0 == host.get("transitionTimer"), "the hero back at the start");
        // Restart keeps the stage, here the tutorial, stage 0.
        assertEquals(0, host.get("currentStage"));

        // Quit, the last row and its confirmation: the MIDlet ends.
        host.press(Host.SOFT1);
        // Five downs reach the sixth row, quit; SELECT asks, and the SELECT in quitWith confirms.
        for (int row = 0; row != 5; ++row)
            host.press(Host.DOWN);
        host.press(Host.SELECT);
        host.quitWith(Host.SELECT);
    }
}
