import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorsTest {
    /** Whether the hero stands, after the fade, within a tile of the tile's corner that a warp names. */
    private static boolean heroAt(Host host, int tileX, int tileY) throws Exception {
        // Positions are 8.8 fixed point and warps name 16-pixel tiles: tile 60 is x 960 px, and
        // the check allows 15 px either way.
        return Math.abs((host.player(3) >> 8) - 16 * tileX) < 16 && Math.abs((host.player(4) >> 8) - 16 * tileY) < 16
                && 0 == host.get("transitionTimer");
    }

    @Test
    public void theWarpsMoveTheHeroAndTheQuitDoorEndsTheGame() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        host.hold(Host.RIGHT, () -> host.playing(1), "the hub after the tutorial");

        host.walk(Host.RIGHT, 3, 544);
        host.hold(Host.DOWN, () -> heroAt(host, 60, 30), "the first warp's target");
        host.walk(Host.LEFT, 3, 624);
        host.hold(Host.DOWN, () -> heroAt(host, 70, 30), "the second warp's target");
        host.walk(Host.LEFT, 3, 704);
        host.hold(Host.DOWN, () -> heroAt(host, 80, 30), "the third warp's target");
        assertEquals(192, host.player(10));

        // The quit door asks; back puts the hero at the start, OK ends the MIDlet.
        host.walk(Host.LEFT, 3, 464);
        host.hold(Host.DOWN, () -> 32 == host.get("messageId"), "the quit door");
        // SOFT2 is back on the quit question.
        host.press(Host.SOFT2);
        host.await(() -> 60 == host.player(3) >> 8 && 352 == host.player(4) >> 8 && 0 == host.get("transitionTimer"), "the hero at the start");
        host.walk(Host.RIGHT, 3, 464);
        host.hold(Host.DOWN, () -> 32 == host.get("messageId"), "the quit door again");
        // SELECT is OK, and quitWith waits until the launcher replaces the MIDlet.
        host.quitWith(Host.SELECT);
    }
}
