/*
 * Hits the hero until its life runs out, then checks that it returns at its starting x with four
 * points and a full life bar.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
    @Test
    public void theHeroLosingItsLastLifePointComesBackAtTheStartWithTheLifeBarFull() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        // Cloned, because the game may change this array in place before the final comparison.
        byte[] full = ((byte[]) host.value("lifeBarFill")).clone();
        int start = host.player(3);
        // Three hits take the hero from four points to one, so the next hit is the last.
        for (int hit = 0; hit != 3; ++hit) {
            host.callOnPlayer("setState", 9);            // a hit: one life point less, and knocked back
            host.await(() -> 0 == host.player(1), "the hero standing again");
        }
        assertEquals(1, host.player(2));
        host.callOnPlayer("setState", 9);
        host.await(() -> 14 == host.player(1), "the hero's death");
        host.await(() -> 0 == host.player(1) && 0 == host.get("transitionTimer") && !Boolean.TRUE.equals(host.value("restartPending")), "the hero back");
        assertEquals(start, host.player(3));
        assertEquals(4, host.player(2));
        assertArrayEquals(full, (byte[]) host.value("lifeBarFill"));
    }
}
