import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TerrainTest {
    /** Holds a key for a second of play, then tells whether the hero stayed left of x. */
    private static boolean stoppedBefore(Host host, int keyCode, int x) throws Exception {
        int[] frames = {0};
        // The counter sits in an array so the lambda can raise it; thirty frames make the second
        // of play.
        host.hold(keyCode, () -> 30 == ++frames[0], "a second of walking");
        // Shifting right by 8 drops the fraction byte and leaves whole pixels.
        return host.player(3) >> 8 < x;
    }

    @Test
    public void zonesSlopesHolesWaterWallsLedgesAndPlateaus() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        // Stage 8: the hot zone rests in form 2 and lets the star key step down; the cold zone
        // rests in form 0 and lets the hash key step up only from form 0.
        host.load(8);
        host.walk(Host.DOWN, 4, 232);
        host.walk(Host.RIGHT, 3, 128);
        host.await(() -> 4 == host.get("temperatureZone") && 2 == host.player(31), "form 2 in the hot zone");
        // The star key steps form 2 down to 1.
        host.press(Host.STAR);
        assertEquals(1, host.player(31));
        host.walk(Host.RIGHT, 3, 224);
        host.await(() -> 0 == host.get("temperatureZone") && 0 == host.player(31), "form 0 in the cold zone");
        host.press(Host.HASH);
        assertEquals(1, host.player(31));
        // A second hash from form 1 leaves form 1, since stepping up works only from form 0.
        host.press(Host.HASH);
        assertEquals(1, host.player(31));
        // A slope pushes the hero downhill, here south.
        host.walk(Host.LEFT, 3, 60);
        host.walk(Host.DOWN, 4, 330);
        host.hold(Host.RIGHT, () -> 90 <= host.player(3) >> 8, "a walk onto the slope");
        // A positive player(14) is the push south.
        host.await(() -> 0 < host.player(14), "a push south down the slope");

        // Stage 11: a hole and water, wider than the jump that the hero makes at their edge, bring it back there.
        host.load(11);
        host.walk(Host.DOWN, 4, 208);
        host.hold(Host.RIGHT, () -> 11 == host.player(1), "the fall into the hole");
        // The hero must come back left of 160 px, on the side of the edge it walked from.
        host.await(() -> 0 == host.player(1) && host.player(3) >> 8 < 160, "the hero back at the hole's edge");
        host.walk(Host.DOWN, 4, 304);
        host.hold(Host.RIGHT, () -> 17 == host.player(1), "the hero sinking");
        host.await(() -> 0 == host.player(1) && host.player(3) >> 8 < 160, "the hero back at the water's edge");

        // Stage 10: a wall, a ledge and a plateau's side stop the hero.
        host.load(10);
        host.walk(Host.DOWN, 4, 208);
        assertTrue("the wall stops the hero", stoppedBefore(host, Host.RIGHT, 192));
        host.walk(Host.LEFT, 3, 150);
        host.walk(Host.DOWN, 4, 280);
        assertTrue("the ledge stops the hero", stoppedBefore(host, Host.RIGHT, 192));
        // The ledge's span, which a hero must be higher than to get onto it, is its 48 px.
        assertEquals(48 << 8, host.call("probeDepth", 196 << 8, 244 << 8, 40960));
        host.walk(Host.LEFT, 3, 150);
        host.walk(Host.DOWN, 4, 352);
        assertTrue("the plateau stops the hero", stoppedBefore(host, Host.RIGHT, 192));
    }
}
