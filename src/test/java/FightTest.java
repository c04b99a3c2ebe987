import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
    /** On stage 2, walks to the enemy's row and toward it, waits for it to hurt the hero, then attacks until it dies. */
    private static void fight(Host host, int type, int key, int row, int x) throws Exception {
        host.load(2);
        // This is the game's array itself, so later reads see the enemy change while the field
        // keeps this array.
        int[] cells = (int[]) host.value("spriteRecords");
        int enemy = host.entity(type);
        host.walk(key, 4, row);
        int life = host.player(2);
        host.walk(Host.RIGHT, 3, x);
        host.await(() -> host.player(2) < life, "a hit from enemy " + type);
        // Attacks when the enemy is near, else steps toward it.
        for (int turn = 0; turn != 200 && 0 != cells[enemy + 21]; ++turn) {
            assertTrue("the hero outlives enemy " + type, 0 < host.player(2));
            // Minus binds tighter than >>, so the fixed-point difference is shifted: (enemy -
            // hero) >> 8 pixels.
            int dx = cells[enemy + 3] - host.player(3) >> 8;
            int dy = cells[enemy + 4] - host.player(4) >> 8;
            // A sum of distances under 96 px counts as near enough to attack.
            if (Math.abs(dx) + Math.abs(dy) < 96)
                host.press(Host.SELECT);
            else if (Math.abs(dx) > Math.abs(dy))
                host.press(0 < dx ? Host.RIGHT : Host.LEFT);
            else
                host.press(0 < dy ? Host.DOWN : Host.UP);
        }
        // A dead record has state 14 and offset 21 cleared.
        assertTrue("enemy " + type + " dies from the hero's attacks", 14 == cells[enemy + 1] && 0 == cells[enemy + 21]);
    }

    @Test
    public void eachEnemyKindHurtsTheHeroAndDiesFromItsAttacks() throws Exception {
        Host host = Host.start();
        host.intoPlay();
        fight(host, 27, Host.UP, 96, 610);
        fight(host, 3, Host.DOWN, 256, 350);
        fight(host, 40, Host.DOWN, 376, 610);
        fight(host, 21, Host.DOWN, 496, 490);
    }
}
