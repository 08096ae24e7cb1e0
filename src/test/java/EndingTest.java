/*
 * Plays games to their ends through the shared driver and checks what each end leaves behind. A
 * death and a walk through the end door both wait for subState 5 and a fully typed text with a set
 * textId, then empty save slot 2, and two '5' presses return to the main menu. A win writes the
 * name and an 11-character code to record 1. The tests compare codes across repeated wins to show
 * that the code changes with experience and with the exact name. The "hgspider"/"77" form makes no
 * code and writes nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The two endings and the end code. */
public class EndingTest extends GameTestBase {
    /**
     * Polls until subState is 5 and typing has stopped, so the later checks on message and textId
     * see the whole text.
     */
    void endTextTyped() throws InterruptedException {
        GameDriver.waitFor("the end text", new GameDriver.Check() {
            public boolean ok() {
                return d.game.subState == 5 && !d.game.typing;
            }
        });
    }

    /** Walks through the unlocked end door with this experience; returns the end code. */
    String win(String name, String code, long experience) throws Exception {
        d.newGame(name, code);
        d.switchOff(1);
        // Cleared so the value returned is only what the ending writes; if no code is made it
        // stays "".
        d.game.profile[1] = "";
        d.game.loader.experience = experience;
        // Sets field 2 of record 7 to 0, the reverse of what switchOff sets, before the player is
        // put on (1, 1, 4) facing 3 and key '2' steps forward.
        d.game.loader.entityStates[GameDriver.RECORD[7] + 2] = 0;
        d.place(1, 1, 4, 3);
        d.key('2');
        endTextTyped();
        assertEquals(5, d.game.loader.textId);
        return d.game.profile[1];
    }

    @Test
    public void deathEndsTheGameAndEmptiesTheSave() throws Exception {
        d.newGame("hero", "");
        d.game.loader.saveGame(2);
        d.game.loader.entityStates[4] = 1; // the next strike kills
        endTextTyped();
        assertEquals(9, d.game.loader.textId);
        assertEquals(0, d.game.loader.ready);
        assertEquals(IsoRPG.getText(9), d.game.message);
        assertNull(d.game.readRecord(2));
        MicroEmu.press('5');
        MicroEmu.press('5');
        assertEquals("New game", d.menu().getString(0));
    }

    @Test
    public void theEndDoorWinsWithACodeThatIsSavedWithTheName() throws Exception {
        d.game.loader.saveGame(2);
        String code = win("Ann", "", 140);
        assertEquals(11, code.length());
        assertTrue(d.game.message.endsWith("\n" + code));
        assertNull(d.game.readRecord(2));
        // Blanked so the check below can only pass if loadNames restores both values from record
        // 1.
        d.game.profile[0] = d.game.profile[1] = "";
        assertTrue(d.game.loader.loadNames(1));
        assertEquals("Ann " + code, d.game.profile[0] + " " + d.game.profile[1]);
        MicroEmu.press('5');
        MicroEmu.press('5');
        assertEquals("New game", d.menu().getString(0));
    }

    @Test
    public void theCodeFollowsScoreAndNameOnly() throws Exception {
        String code = win("Ann", "", 140);
        d.quitToMenu();
        assertEquals(code, win("Ann", "", 140));
        d.quitToMenu();
        assertFalse(code.equals(win("Ann", "", 141)));
        d.quitToMenu();
        assertFalse(code.equals(win("Ben", "", 140)));
        d.quitToMenu();
        // Case matters: "ann" gives a different code from "Ann".
        assertFalse(code.equals(win("ann", "", 140)));
    }

    @Test
    public void theMonsterFormMakesNoCode() throws Exception {
        // An empty record 1 makes loadNames fail, so its still failing afterwards shows the ending
        // wrote no names.
        d.game.writeRecord(new byte[0], 1);
        assertEquals("", win("hgspider", "77", 140));
        assertFalse(d.game.loader.loadNames(1));
    }
}
