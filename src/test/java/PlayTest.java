/*
 * Plays a new game on the shipped world by keys and checks movement, blocked cells, the step
 * animation, combat, objects, doors between map 0 and map 1, the stats screen and the monster-name
 * forms. Positions are read as [x, y, z, direction] from the driver. Record fields are read at the
 * offsets in GameDriver.RECORD. Screen checks compare pixels of the emulator's image. Most tests
 * switch off record 1's unit first so that it cannot move or strike during the check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The jobs of a new game on the shipped world (design: map 0 and map 1), played by keys. */
public class PlayTest extends GameTestBase {
    @Test
    public void newGameShowsMapZeroWithTheHud() throws Exception {
        d.newGame("hero", "");
        assertEquals(0, d.game.loader.currentMap);
        assertEquals("[1, 1, 1, 1]", java.util.Arrays.toString(d.at()));
        // Gives the render thread time to draw frames before the image is read.
        Thread.sleep(300);
        BufferedImage shot = MicroEmu.screenshot();
        assertEquals(0x283c8c, shot.getRGB(5, 5) & 0xffffff);   // sky strip
        assertEquals(0x5a5a5a, shot.getRGB(170, 5) & 0xffffff); // top HUD image
        assertEquals(0x3c3c3c, shot.getRGB(5, 214) & 0xffffff); // bottom HUD image
        assertEquals(0xff0000, shot.getRGB(100, 214) & 0xffffff); // health bar, full
    }

    @Test
    public void movesTurnsAndSideStepsAndIsRefusedByBlockedCells() throws Exception {
        d.newGame("hero", "");
        d.switchOff(1); // the skeleton stands still
        // Facing 1 (x+1), '9' side-steps to z+1: [1, 1, 1, 1] becomes [1, 1, 2, 1]. Then '7'
        // side-steps back to z 1 and '8' steps back to x 0. Up (-1) steps forward to x 1 again.
        d.key('9');
        assertEquals("[1, 1, 2, 1]", java.util.Arrays.toString(d.at()));
        d.key('7');
        d.key('8');
        assertEquals("[0, 1, 1, 1]", java.util.Arrays.toString(d.at()));
        d.key(-1);
        assertEquals("[1, 1, 1, 1]", java.util.Arrays.toString(d.at()));
        // '4' turns from 1 to 0, and right (-4) turns back to 1.
        d.key('4');
        assertEquals(0, d.player().direction[0]);
        d.key(-4);
        assertEquals(1, d.player().direction[0]);

        d.place(1, 1, 2, 1); // the pillar ahead
        d.key('2');
        assertEquals("[1, 1, 2, 1]", java.util.Arrays.toString(d.at()));
        d.place(0, 1, 1, 3); // the edge of the map ahead
        d.key('2');
        assertEquals("[0, 1, 1, 3]", java.util.Arrays.toString(d.at()));
        d.place(3, 1, 2, 1); // the locked door ahead
        d.key('2');
        assertEquals("[3, 1, 2, 1]", java.util.Arrays.toString(d.at()));
        // The refused door still plays sound 3.
        assertEquals(3, d.game.soundManager.lastSound);
    }

    @Test
    public void aStepSlidesOverFourFrames() throws Exception {
        d.newGame("hero", "");
        d.switchOff(1);
        // A 200 ms frame delay lets the 50 ms polls below catch the in-between offsets of one
        // step.
        d.game.screen.frameDelay = 200;
        MicroEmu.press('2');
        final java.util.Set<Integer> offsets = new java.util.TreeSet<Integer>();
        GameDriver.waitFor("the step", new GameDriver.Check() {
            public boolean ok() {
                offsets.add((int) d.player().offsetX[0]);
                return d.player().x[0] == 2;
            }
        });
        assertTrue(offsets.toString(), offsets.size() >= 3);
    }

    @Test
    public void fightsTheSkeletonToDeathForExperienceAndALevel() throws Exception {
        d.newGame("hero", "");
        // Starting at 60, the kill must bring experience to exactly 100 and level 1.
        d.game.loader.experience = 60;
        final Actor enemies = d.game.loader.actors[1];
        // Strikes only when the unit is on a neighbouring cell and otherwise waits; at most 400
        // rounds, so a fight that never ends fails on the assert below.
        for (int i = 0; i < 400 && enemies.state[0] != -1; i++) {
            int dir = d.directionTo(enemies.x[0], enemies.z[0]);
            if (dir >= 0) {
                d.face(dir);
                d.key('5');
            } else {
                Thread.sleep(40);
            }
        }
        assertEquals(-1, enemies.state[0]);
        assertEquals(100, d.game.loader.experience);
        assertEquals(1, d.game.loader.level);
        GameDriver.waitFor("the level-up icon flashing", new GameDriver.Check() {
            public boolean ok() {
                return (MicroEmu.screenshot().getRGB(5, 5) & 0xffffff) == 0x606070;
            }
        });
        // Field 2 of record 1 turns 1 some time after the death, so it is polled rather than read
        // at once.
        GameDriver.waitFor("the dead skeleton's record off", new GameDriver.Check() {
            public boolean ok() {
                return d.record(1, 2) == 1;
            }
        });
    }

    @Test
    public void theSkeletonChasesAndStrikes() throws Exception {
        d.newGame("hero", "");
        GameDriver.waitFor("a strike", new GameDriver.Check() {
            public boolean ok() {
                // Record 0 field 4, which the objects test lowers and the potion raises, falls
                // below 40 once a strike lands.
                return d.record(0, 4) < 40;
            }
        });
        Actor enemies = d.game.loader.actors[1];
        assertTrue(d.directionTo(enemies.x[0], enemies.z[0]) >= 0);
    }

    @Test
    public void objectsPotionBarrelSignAndSwitch() throws Exception {
        d.newGame("hero", "");
        d.switchOff(1);
        d.game.loader.entityStates[4] = 10; // hurt, so the potion heals
        d.place(0, 1, 2, 2);
        d.key('5');
        // From 10 the potion brings the field to 30. Record 2's field 2 then turns 1, so the
        // potion is used up.
        assertEquals(30, d.record(0, 4));
        assertEquals("13 9 3 4", d.record(0, 6) + " " + d.record(0, 7) + " " + d.record(0, 8) + " " + d.record(0, 9));
        assertEquals(1, d.record(2, 2));

        d.place(3, 1, 1, 0);
        d.key('5');
        assertEquals(1, d.record(5, 2));

        d.place(0, 1, 1, 0);
        d.key('5');
        // subState 1 while the sign's text shows; 3 again once it is left.
        assertEquals(1, d.game.subState);
        GameDriver.waitFor("the sign's text typed", new GameDriver.Check() {
            public boolean ok() {
                return !d.game.typing;
            }
        });
        assertTrue(d.game.message.startsWith(IsoRPG.getText(0).substring(0, 10)));
        d.key('5'); // swallowed once
        d.key('5');
        assertEquals(3, d.game.subState);

        d.place(2, 1, 1, 0);
        d.key('5');
        assertEquals(1, d.record(3, 4));
        // Using the switch at (2, 1, 1) sets record 3 field 4 to 1 and clears field 2 of record 4,
        // the record RECORD_LOCK points at.
        assertEquals(0, d.record(4, 2)); // the lock door is open
    }

    @Test
    public void doorsLoadMapOneAndLeadBack() throws Exception {
        d.newGame("hero", "");
        d.switchOff(1);
        // Opens the door directly, as the switch would, so the test can go straight to it.
        d.game.loader.entityStates[RECORD_LOCK + 2] = 0;
        d.place(3, 1, 2, 1);
        d.key('2');
        GameDriver.waitFor("map 1", new GameDriver.Check() {
            public boolean ok() {
                return d.game.loader.currentMap == 1 && d.game.loader.loadingText == null;
            }
        });
        // Arrives on map 1 at (1, 1, 2) still facing 1. Facing 3 and stepping leads back to map 0
        // in front of the door at x 3.
        assertEquals("[1, 1, 2, 1]", java.util.Arrays.toString(d.at()));
        d.face(3);
        d.key('2');
        GameDriver.waitFor("map 0", new GameDriver.Check() {
            public boolean ok() {
                return d.game.loader.currentMap == 0 && d.game.loader.loadingText == null;
            }
        });
        assertEquals("[3, 1, 2, 3]", java.util.Arrays.toString(d.at()));
    }

    /**
     * The same offset as GameDriver.RECORD[4].
     */
    static final int RECORD_LOCK = 53;

    @Test
    public void keyZeroTogglesTheStatsScreen() throws Exception {
        d.newGame("hero", "");
        d.key('0');
        assertTrue(d.game.loader.paused);
        Thread.sleep(200);
        BufferedImage shot = MicroEmu.screenshot();
        // Read after 200 ms so that the stats screen has been drawn.
        assertEquals(0x28a03c, shot.getRGB(20, 30) & 0xffffff); // the hero, frame 3
        d.key('0');
        assertFalse(d.game.loader.paused);
    }

    @Test
    public void monsterNamesPlayAsSkeletonOrSpider() throws Exception {
        // With code "77", both an upper-case and a lower-case monster name give bossMode, with
        // player types 0 and 1; the same name with "78" does not.
        d.newGame("HGskeleton", "77");
        assertTrue(d.game.loader.bossMode);
        assertEquals(0, d.player().type);
        d.quitToMenu();
        d.newGame("hgspider", "77");
        assertTrue(d.game.loader.bossMode);
        assertEquals(1, d.player().type);
        d.quitToMenu();
        d.newGame("hgspider", "78");
        assertFalse(d.game.loader.bossMode);
    }
}
