/*
 * Goes from the splash into play using keys and checks each step by pixel colours: the language
 * highlight moves down with wrap-around, then each following screen must be painted in turn.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScreensTest {
    /** The highlighted one of the language screen's six rows, 22 pixels apart, or -1. */
    private static int chosenRow(int[] frame) {
        // Rows are sampled at x 150 and y 41 + 22 * row, so row 5 reads y 151.
        for (int row = 0; row != 6; ++row)
            if (Host.ROW_CHOSEN == Host.rgb(frame, 150, 41 + 22 * row))
                return row;
        return -1;
    }

    @Test
    public void keysLeadFromTheSplashThroughLanguageSoundAndTitleIntoTheTutorial() throws Exception {
        Host host = Host.start();
        int row = chosenRow(host.awaitFrame(f -> chosenRow(f) >= 0, "the language screen"));
        host.press(Host.DOWN);
        // DOWN on the last row wraps, so from row 5 the formula (5 + 1) % 6 gives row 0.
        assertEquals((row + 1) % 6, chosenRow(host.awaitFrames(1)));

        host.press(Host.SELECT);
        host.awaitFrame(f -> Host.ROW_CHOSEN == Host.rgb(f, 150, 65) && Host.ROW == Host.rgb(f, 150, 107), "the sound screen");
        host.press(Host.SELECT);
        host.awaitFrame(f -> 0xF0C000 == Host.rgb(f, 30, 50), "the title text");
        host.awaitFrame(f -> Host.FLOOR == Host.rgb(f, 5, 170), "the stage under the title");

        host.press(Host.SELECT);
        host.press(Host.SELECT);
        host.awaitFrame(f -> Host.TEXT_BOX == Host.rgb(f, 100, 160), "the tutorial's first message");
        assertEquals(0, host.get("currentStage"));
        host.press(Host.SELECT);
        // Grey at (60, 14) with no text box at (100, 160) means the message has closed.
        host.awaitFrame(f -> 0xC0C0C0 == Host.rgb(f, 60, 14) && Host.TEXT_BOX != Host.rgb(f, 100, 160), "play with the gauge shown");
    }
}
