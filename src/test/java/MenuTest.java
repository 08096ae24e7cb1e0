/*
 * Drives the menus by keys and commands and checks what each choice does to the running game. It
 * covers the in-game menu and the Save and Continue round trip, including a save made where record
 * 1's unit first stood. It also covers the "No saved game." alert, the two option switches and the
 * help page. Two tests hide the game screen by setting a Form as current, once during play and
 * once during a text page. The last test calls the record methods of IsoCanvas directly, with
 * good, short and missing data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Menus, saving and continuing, options, help, hide and show. */
public class MenuTest extends GameTestBase {
    /**
     * The soft key -7 opens the in-game menu; the wait lasts until the List is actually current,
     * because the key is handled on the game's own thread.
     */
    void openMenu() throws InterruptedException {
        d.key(-7);
        GameDriver.waitFor("in-game menu", new GameDriver.Check() {
            public boolean ok() {
                return MicroEmu.current() instanceof List;
            }
        });
    }

    @Test
    public void theMenuKeyStopsTheGameAndResumeGoesOn() throws Exception {
        d.newGame("hero", "");
        d.switchOff(1);
        openMenu();
        assertEquals("Resume Save Options Help Quit", labels(d.menu()));
        assertFalse(d.game.screen.active);
        assertFalse(d.game.loader.paused); // the hide that came with the menu does not pause
        d.choose("Resume");
        assertTrue(d.game.screen.active);
        d.key('2');
        // One forward step from the start [1, 1, 1, 1] facing x+1 gives x 2, which shows play went
        // on after Resume.
        assertEquals("[2, 1, 1, 1]", java.util.Arrays.toString(d.at()));
        openMenu();
        d.choose("Quit");
        assertEquals("New game Continue Options Help Exit", labels(d.menu()));
    }

    static String labels(List list) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            b.append(i == 0 ? "" : " ").append(list.getString(i));
        }
        return b.toString();
    }

    @Test
    public void aSavedGameComesBackWhereItWasSaved() throws Exception {
        d.newGame("hero", "");
        d.switchOff(1);
        d.key('2');
        d.key('4');
        // Set directly so that the value coming back after Continue can only come from the save.
        d.game.loader.experience = 33;
        openMenu();
        d.choose("Save");
        assertEquals("Game saved.", ((Alert) MicroEmu.current()).getString());
        // Dismisses the "Game saved." alert; the in-game menu is current again, so Resume can be
        // chosen.
        MicroEmu.command(null);
        d.choose("Resume");
        d.key('2');
        openMenu();
        d.choose("Quit");
        d.choose("Continue");
        d.waitPlay();
        // The step after the save is lost. The position is the one at save time: x 2 from the
        // first step, and facing 0 after the '4' turn.
        assertEquals("[2, 1, 1, 0]", java.util.Arrays.toString(d.at()));
        assertEquals(33, d.game.loader.experience);
        assertEquals(1, d.record(1, 2)); // the skeleton was off when saved
    }

    @Test
    public void aGameSavedOnTheSkeletonsFirstCellComesBackWithTheSkeletonMovedAside() throws Exception {
        d.newGame("hero", "");
        // Waits until the unit has left (3, 1, 3), so the player can be placed on that cell
        // without the unit standing there.
        final Actor enemies = d.game.loader.actors[1];
        GameDriver.waitFor("the skeleton off its first cell", new GameDriver.Check() {
            public boolean ok() {
                return enemies.x[0] != 3 || enemies.z[0] != 3;
            }
        });
        openMenu();
        // Placing happens while the menu is open, so the saved position is exactly (3, 1, 3)
        // facing 1.
        d.place(3, 1, 3, 1);
        d.choose("Save");
        MicroEmu.command(null);
        d.choose("Quit");
        d.choose("Continue");
        d.waitPlay();
        assertEquals("[3, 1, 3, 1]", java.util.Arrays.toString(d.at()));
        assertEquals(-1, d.player().underCell[0]); // the empty cell, not the skeleton's record
    }

    @Test
    public void continueWithoutASavedGameSaysSo() throws Exception {
        // Empties slot 2 so that Continue finds no save, whatever earlier tests in this JVM left
        // there.
        d.game.finishGame(2);
        d.choose("Continue");
        GameDriver.waitFor("the alert", new GameDriver.Check() {
            public boolean ok() {
                return MicroEmu.current() instanceof Alert;
            }
        });
        assertEquals("No saved game.", ((Alert) MicroEmu.current()).getString());
        MicroEmu.command(null);
        assertEquals("New game Continue Options Help Exit", labels(d.menu()));
    }

    @Test
    public void optionsTurnSoundAndVibrationOff() throws Exception {
        d.choose("Options");
        ChoiceGroup choice = (ChoiceGroup) ((Form) MicroEmu.current()).get(0);
        // Index 0 and index 1 of the group map to options[0] and options[1], as the asserts after
        // OK show.
        choice.setSelectedIndex(0, false);
        choice.setSelectedIndex(1, false);
        MicroEmu.command("OK");
        // IsoRPG.options is static and outlives this game, so the test turns both back on at its
        // end for the tests that follow.
        assertArrayEquals(new boolean[] { false, false }, IsoRPG.options);
        d.newGame("hero", "");
        d.switchOff(1);
        // -1 marks "no sound yet"; the locked door would otherwise set lastSound, as PlayTest sees
        // with 3.
        d.game.soundManager.lastSound = -1;
        d.place(3, 1, 2, 1);
        d.key('2'); // the locked door would sound
        assertEquals(-1, d.game.soundManager.lastSound);
        d.quitToMenu();
        d.choose("Options");
        choice = (ChoiceGroup) ((Form) MicroEmu.current()).get(0);
        choice.setSelectedIndex(0, true);
        choice.setSelectedIndex(1, true);
        MicroEmu.command("OK");
        assertArrayEquals(new boolean[] { true, true }, IsoRPG.options);
    }

    @Test
    public void helpShowsTheControlsAndAKeyGoesBack() throws Exception {
        d.choose("Help");
        GameDriver.waitFor("the help page", new GameDriver.Check() {
            public boolean ok() {
                return d.game.state == 7 && GameDriver.waiting();
            }
        });
        assertTrue(d.game.introText.indexOf("Up, 2: forward") > 0);
        assertTrue(d.game.introText.endsWith(IsoRPG.getText(41)));
        MicroEmu.press('5');
        GameDriver.waitFor("the menu", new GameDriver.Check() {
            public boolean ok() {
                return MicroEmu.current() instanceof List;
            }
        });
        assertEquals("New game", d.menu().getString(0));
    }

    @Test
    public void hidingThePlayPausesAndHidingATextPageIsKeptForLater() throws Exception {
        d.newGame("hero", "");
        d.switchOff(1);
        // Another Displayable made current hides the game screen; sync lets the hide be handled
        // before paused is read.
        MicroEmu.displayAccess().setCurrent(new Form("call"));
        MicroEmu.sync();
        assertTrue(d.game.loader.paused);
        MicroEmu.displayAccess().setCurrent(d.game.screen);
        MicroEmu.sync();
        d.key('5'); // a key ends the pause
        assertFalse(d.game.loader.paused);

        d.place(0, 1, 1, 0);
        d.key('5'); // the sign's page
        MicroEmu.displayAccess().setCurrent(new Form("call"));
        MicroEmu.sync();
        // During a text page the hide is recorded in pendingExit instead of pausing at once.
        assertTrue(d.game.pendingExit);
        assertFalse(d.game.loader.paused);
        MicroEmu.displayAccess().setCurrent(d.game.screen);
        GameDriver.waitFor("the page typed", new GameDriver.Check() {
            public boolean ok() {
                return !d.game.typing;
            }
        });
        // The first '5' is swallowed, so two presses are needed to leave the page.
        d.key('5');
        d.key('5');
        assertEquals(3, d.game.subState);
        // Back in play (subState 3), the recorded hide now takes effect as a pause.
        assertTrue(d.game.loader.paused);
    }

    @Test
    public void recordsRoundTripAndRefuseMissingOrShortRecords() throws Exception {
        d.newGame("hero", "");
        IsoCanvas w = d.game.loader;
        d.game.profile[0] = "Ann";
        d.game.profile[1] = "CODE";
        // saveNames returns 1 for record 1, and saveGame below returns 2 for slot 2.
        assertEquals(1, w.saveNames(1));
        d.game.profile[0] = d.game.profile[1] = "x";
        assertTrue(w.loadNames(1));
        assertEquals("Ann CODE", d.game.profile[0] + " " + d.game.profile[1]);

        w.experience = 1234;
        w.currentMap = 1;
        assertEquals(2, w.saveGame(2));
        w.experience = 0;
        w.currentMap = 0;
        assertTrue(w.loadGame(2));
        assertEquals(1234, w.experience);
        assertEquals(1, w.currentMap);

        d.game.writeRecord(new byte[] { 0, 9, 65 }, 1); // a name longer than the record
        assertFalse(w.loadNames(1));
        // A failed load leaves the profile as it was.
        assertEquals("Ann", d.game.profile[0]);
        // Nineteen zero bytes are too short for a save, so loadGame refuses them.
        d.game.writeRecord(new byte[19], 2);
        assertFalse(w.loadGame(2));
        d.game.finishGame(2);
        assertNull(d.game.readRecord(2));
        assertFalse(w.loadGame(2));
    }
}
