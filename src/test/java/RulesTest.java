/*
 * Plays the game through the inherited driver d: it places the player, sends key presses, and
 * reads back entity records, the last sound and actor arrays. newGame runs before each test, so
 * every test starts from a fresh game with switch 1 turned off. The map-one tests first call
 * toMapOne. The final test skips the key input and calls Actor.attack directly with a seeded
 * Random.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The world's rules the play jobs rest on: switches, spawner and scripts, plate and rolling object, timer, damage. */
public class RulesTest extends GameTestBase {
    @Before
    public void newGame() throws Exception {
        d.newGame("hero", "");
        d.switchOff(1);
    }

    void toMapOne() throws Exception {
        // Clears this entity state and places the player before pressing '2', so the step leads
        // into map 1.
        d.game.loader.entityStates[GameDriver.RECORD[4] + 2] = 0;
        d.place(3, 1, 2, 1);
        d.key('2');
        // Blocks until the map index is 1 and the loading text is gone, so later record reads see
        // the loaded map.
        GameDriver.waitFor("map 1", new GameDriver.Check() {
            public boolean ok() {
                return d.game.loader.currentMap == 1 && d.game.loader.loadingText == null;
            }
        });
    }

    @Test
    public void aSwitchOpensOnceAndThenOnlyClicks() throws Exception {
        d.place(2, 1, 1, 0);
        d.key('5');
        assertEquals(8, d.game.soundManager.lastSound); // 0x100 | 0x10: the highest bit, the switch
        assertEquals(0, d.record(4, 2));
        // The second press gives a different sound and leaves record(4, 2) at 0, so the switch
        // acts only once.
        d.key('5');
        assertEquals(3, d.game.soundManager.lastSound); // 8: nothing to do
        assertEquals(1, d.record(3, 4));
        assertEquals(0, d.record(4, 2));
    }

    @Test
    public void theSpawnerReleasesAnEnemyWhoseDeathScriptUnlocksTheEndDoor() throws Exception {
        toMapOne();
        d.game.loader.entityStates[3] = d.game.loader.entityStates[4] = 100; // the player outlasts the fight
        d.key('2');
        d.key('5');
        assertEquals(-1, d.record(10, 2));
        final Actor enemies = d.game.loader.actors[1];
        // Scans enemy slots for a live one (state not negative) at cell x 3, z 2. The last match
        // wins, and unit stays -1 if none is found.
        int unit = -1;
        for (int i = 0; i < enemies.count; i++) {
            if (enemies.state[i] >= 0 && enemies.x[i] == 3 && enemies.z[i] == 2) {
                unit = i;
            }
        }
        assertTrue("an enemy in the spawner's cell", unit >= 0);
        assertEquals(1, d.record(7, 2));
        // Each pass either attacks, when directionTo gives a direction, or sleeps 40 ms. The
        // 400-pass cap bounds the sleeping to 400 × 40 = 16 seconds.
        for (int i = 0; i < 400 && enemies.state[unit] != -1; i++) {
            int dir = d.directionTo(enemies.x[unit], enemies.z[unit]);
            if (dir >= 0) {
                d.face(dir);
                d.key('5');
            } else {
                Thread.sleep(40);
            }
        }
        assertEquals(-1, enemies.state[unit]);
        assertEquals(0, d.record(7, 2)); // the end door back in map 0 is unlocked
        assertEquals(60, d.game.loader.experience);
    }

    @Test
    public void thePlateLaunchesTheRollingObjectThatHurts() throws Exception {
        toMapOne();
        d.place(4, 1, 3, 2);
        d.key('2');
        // Pressing '2' from the cell at 3 moves the player onto the plate at 4.
        assertEquals("[4, 1, 4, 2]", java.util.Arrays.toString(d.at()));
        // Only the low byte of the plate record is compared.
        assertEquals(0, d.record(11, 2) & 0xff); // the plate stays
        assertEquals(1, d.record(11, 4));
        assertEquals(0, d.record(12, 2)); // the rolling object is on
        GameDriver.waitFor("the rolling object to hit", new GameDriver.Check() {
            public boolean ok() {
                return d.record(0, 4) == 35;
            }
        });
        assertEquals(0, d.record(12, 9)); // launched once
    }

    @Test
    public void theTimerBlinksTheGate() throws Exception {
        toMapOne();
        // Collects each distinct value of the gate record. The wait ends once two different values
        // have been seen.
        final java.util.Set<Byte> seen = new java.util.HashSet<Byte>();
        GameDriver.waitFor("the gate off and on", new GameDriver.Check() {
            public boolean ok() {
                seen.add(d.record(14, 2));
                return seen.size() == 2;
            }
        });
    }

    @Test
    public void hitsFollowHitAgainstDodgeAndDamageStaysInItsRange() throws Exception {
        IsoCanvas w = d.game.loader;
        Actor player = w.actors[0];
        Actor enemies = w.actors[1];
        // A fixed seed makes every roll below repeat from run to run.
        w.random = new Random(3);
        w.entityStates[GameDriver.RECORD[1] + 8] = 100; // armour above any damage
        int hits = 0;
        // With armour this high, each blow deals only 0 or 1, yet at least one of the 200 must
        // land.
        for (int i = 0; i < 200; i++) {
            int damage = player.attack(player, 0, enemies, 0);
            assertTrue(damage == 0 || damage == 1);
            hits += damage;
        }
        assertTrue(hits > 0);
        w.entityStates[GameDriver.RECORD[1] + 8] = 0;
        for (int i = 0; i < 200; i++) {
            int damage = player.attack(player, 0, enemies, 0);
            assertTrue("" + damage, damage == 0 || damage >= 5 && damage <= 10); // 6 + 0..5 - (0 + 1)
        }
        w.entityStates[GameDriver.RECORD[1] + 9] = 99; // hit 8 against dodge 100: 9 rolls in 108 hit
        hits = 0;
        for (int i = 0; i < 400; i++) {
            hits += player.attack(player, 0, enemies, 0) > 0 ? 1 : 0;
        }
        // Fewer than 80 hits in 400 means a hit rate under 20%.
        assertTrue("" + hits, hits < 80);
    }
}
