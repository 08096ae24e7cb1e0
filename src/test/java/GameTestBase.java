import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** One IsoRPG for a test class (its own JVM); every test begins at the main menu. */
public abstract class GameTestBase {
    static GameDriver d;

    @BeforeClass
    public static void start() throws Exception {
        d = new GameDriver();
    }

    @AfterClass
    public static void stop() throws Exception {
        d.stop();
    }

    @Before
    public void mainMenu() throws Exception {
        d.quitToMenu();
        if (MicroEmu.current() instanceof Alert) {
            MicroEmu.command(null);
        }
    }
}
