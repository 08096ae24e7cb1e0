/*
 * Boots the MIDlet through a new GameDriver and checks the menu entries and game state 14 after
 * the splash. It checks that the draw check equals the hash of a decoded key string minus the
 * elapsed value. It then picks Exit and waits until the emulator holds no MIDlet context for the
 * game.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void startsThroughTheSplashToTheMenuAndExits() throws Exception {
        final GameDriver d = new GameDriver();
        List menu = d.menu();
        assertEquals("New game", menu.getString(0));
        assertEquals("Exit", menu.getString(4));
        assertEquals(14, d.game.state);
        // the splash has decoded the check strings the world's hash checks read
        assertEquals(IsoCanvas.drawCheck, IsoCanvas.hashString(IsoCanvas.keyStrings[18]) - IsoCanvas.elapsed);
        menu.setSelectedIndex(4, true);
        MicroEmu.displayAccess().keyPressed(-5);
        GameDriver.waitFor("the MIDlet destroyed", new GameDriver.Check() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext(d.game) == null;
            }
        });
    }
}
