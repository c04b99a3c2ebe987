import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObstaclesTest {
    /** The hash key steps the temperature gauge up a band at a time, into form 2. */
    private static void toFormTwo(Host host) throws Exception {
        // Stops once temperature passes 43690, after at most two presses.
        for (int band = 0; band != 2 && 43690 >= host.get("temperature"); ++band)
            host.press(Host.HASH);
    }

    @Test
    public void pushersBumpersSolidsAndBlocksActOnTheHero() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        // Stage 3: the north pusher pushes the hero up; the bumper throws it back.
        host.load(3);
        host.walk(Host.DOWN, 4, 180);
        // A negative offset 14 means the hero moves up.
        host.hold(Host.RIGHT, () -> host.player(14) < 0, "a push north");
        // Reloads so that each case starts from the stage's start.
        host.load(3);
        host.walk(Host.DOWN, 4, 468);
        // A negative offset 13 means the hero moves left, thrown back against the right key.
        host.hold(Host.RIGHT, () -> host.player(13) < 0, "a bounce off the bumper");
        // Stage 4: a solid obstacle bounces the hero back.
        host.load(4);
        host.walk(Host.DOWN, 4, 180);
        host.hold(Host.RIGHT, () -> host.player(13) < 0, "a solid's bounce");
        assertTrue(host.player(3) >> 8 < 200);

        // Stage 6: held up and right against the first block's left side, the hero slides up it,
        // with its speed a magnitude as elsewhere.
        host.load(6);
        int[] slide = {0};
        host.walk(Host.DOWN, 4, 196);
        host.walk(Host.RIGHT, 3, 180);
        // Key '3' is the up-right diagonal of the phone keypad.
        host.hold('3', () -> {
            // While sliding, offset 13 is 0 and offset 14 negative; offset 15 must then stay
            // positive.
            if (0 == host.player(13) && host.player(14) < 0)
                slide[0] = host.player(15);
            return 0 != slide[0];
        }, "a slide up the block");
        assertTrue(0 < slide[0]);
        // Form 0's attack breaks the first block; form 2 breaks the second by touch and passes the third.
        host.load(6);
        // The game's own array, so a broken block shows here as offset 21 cleared.
        int[] cells = (int[]) host.value("spriteRecords");
        int first = host.entity(42), second = host.entity(29);
        host.walk(Host.DOWN, 4, 180);
        host.walk(Host.RIGHT, 3, 176);
        host.press(Host.STAR);
        host.holdAndPress(Host.RIGHT, Host.SELECT, () -> 0 == cells[first + 21], "the first block broken");
        host.walk(Host.LEFT, 3, 150);
        host.walk(Host.DOWN, 4, 240);
        toFormTwo(host);
        host.hold(Host.RIGHT, () -> 0 == cells[second + 21], "the second block broken");
        host.walk(Host.LEFT, 3, 150);
        host.walk(Host.DOWN, 4, 300);
        toFormTwo(host);
        host.hold(Host.RIGHT, () -> 230 < host.player(3) >> 8, "a walk through the third block");
    }
}
