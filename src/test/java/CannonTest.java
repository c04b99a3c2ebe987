import org.junit.Test;

public class CannonTest {
    /** Walks into stage 7's cannon, picks a target with the left key and fires. */
    private static void fire(Host host, int target) throws Exception {
        host.load(7);
        host.walk(Host.DOWN, 4, 300);
        // activeCannon stays negative until the hero is inside a cannon.
        host.hold(Host.RIGHT, () -> 0 <= host.get("activeCannon"), "the hero in the cannon");
        // Each loop stops after 20 presses, so an unreachable target or state cannot hang the
        // test.
        for (int press = 0; press != 20 && target != host.get("cannonChoice"); ++press)
            host.press(Host.LEFT);
        // Fires until the hero's state, offset 1, reads 15.
        for (int press = 0; press != 20 && 15 != host.player(1); ++press)
            host.press(Host.SELECT);
    }

    @Test
    public void theCannonFiresTheHeroToTheTargetChosen() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        fire(host, 0);
        // Positions are 8.8 fixed point, so 264 after >> 8 is x 264 px.
        host.await(() -> 0 == host.player(1) && 264 == host.player(3) >> 8 && 424 == host.player(4) >> 8, "the hero on the first target");
        // The second target lies in a wall at the map's bottom edge: the hero falls out of the map
        // and comes back where it last stood on the ground, beside the cannon.
        fire(host, 1);
        host.await(() -> 11 == host.player(1), "the fall out of the map");
        host.await(() -> 11 != host.player(1) && Math.abs((host.player(4) >> 8) - 300) < 8, "the hero back beside the cannon");
    }
}
