/*
 * Runs MicroEmulator inside the test JVM with no window so that a MIDlet can be driven headlessly.
 * init builds the emulator context once, with record stores kept in memory. start then creates and
 * starts the MIDlet under a fresh MIDlet context. press and command feed input through the current
 * DisplayAccess. After each input, sync waits on the display's event queue so that callers see the
 * effects. current and screenshot read back the shown Displayable and the device image, and stop
 * destroys the MIDlet.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test helper: MicroEmulator in this JVM with no window; starts a MIDlet, sends keys, reads the screen. */
public final class MicroEmu {
    /**
     * Null until the first init; the check below makes later init calls return at once, so every
     * start in this JVM shares one emulator.
     */
    private static Common common;
    /**
     * One display component for the whole JVM; the context below hands it out.
     */
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    private MicroEmu() {
    }

    public static synchronized void init() {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Loads resources through the current MIDlet's class, so the game's own files are
            // found; before any MIDlet exists it falls back to this class.
            public InputStream getResourceAsStream(String name) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return (m != null ? m.getClass() : MicroEmu.class).getResourceAsStream(name);
            }

            // Refuses every platform request, so nothing outside the JVM is opened.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(context);
        // "--rms memory" keeps record stores in memory, so saves last only as long as this JVM.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(params, device, J2SEDevice.class);
    }

    public static <T extends MIDlet> T start(Class<T> midletClass) throws Exception {
        init();
        MIDletContext ctx = new MIDletContext();
        // The context must be set on this thread before the constructor runs so that the new
        // MIDlet binds to it. It is cleared in the finally block so that later calls on this
        // thread are not tied to it.
        MIDletBridge.setThreadMIDletContext(ctx);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        try {
            T midlet = midletClass.newInstance();
            MIDletBridge.getMIDletAccess(midlet).startApp();
            return midlet;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    public static DisplayAccess displayAccess() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    public static Displayable current() {
        return displayAccess().getCurrent();
    }

    /** Presses and releases a phone key: -1 up .. -4 right, -5 fire, -6/-7 soft keys, '0'..'9'. */
    public static void press(int keyCode) throws InterruptedException {
        // Press and release go straight to the display and not through a window, then sync waits
        // for their handling.
        DisplayAccess da = displayAccess();
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        sync();
    }

    /** Fires the command with this label (null: the first one) on the current screen, as its soft key would. */
    public static void command(String label) throws InterruptedException {
        DisplayAccess da = displayAccess();
        java.util.Vector commands = da.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            javax.microedition.lcdui.Command c = ((org.microemu.device.ui.CommandUI) commands.elementAt(i)).getCommand();
            // A null label takes the first command in the order the screen lists them.
            if (label == null || c.getLabel().equals(label)) {
                da.commandAction(c, da.getCurrent());
                sync();
                return;
            }
        }
        throw new IllegalStateException("no command " + label);
    }

    /**
     * Each pass posts a Runnable with callSerially and waits for it, so all events queued before
     * it have run. The second pass also covers events queued while the first ran, and
     * serviceRepaints flushes the pending paints each time. If a pass takes over 5 seconds, the
     * event thread counts as stuck.
     */
    public static void sync() throws InterruptedException {
        DisplayAccess da = displayAccess();
        for (int i = 0; i < 2; i++) {
            final CountDownLatch latch = new CountDownLatch(1);
            da.getDisplay().callSerially(new Runnable() {
                public void run() {
                    latch.countDown();
                }
            });
            if (!latch.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread stuck");
            }
            da.serviceRepaints();
        }
    }

    public static BufferedImage screenshot() {
        // Reads the device display's backing image; null if no image has been made yet.
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return img == null ? null : (BufferedImage) img.getImage();
    }

    public static void stop(MIDlet midlet) throws Exception {
        MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
        if (ma != null) {
            ma.destroyApp(true);
        }
        // Clears the current MIDlet so that no later lookup finds the destroyed one.
        MIDletBridge.setCurrentMIDlet(null);
    }
}
