/*
 * The MIDlet. startApp shows the encrypted splash (an IsoCanvas built as a splash canvas) on its
 * own thread; once it is done the splash calls initGame and startGame. From there setState walks
 * the screen states: 1 and 2 are the title screens, 14 the menu, 15 the loading page, 7 the help
 * page (asked for as 8), 4 the "no saved game" alert and 13 the game, whose sub-screen showScreen
 * selects: 3 play, 1 a typed object text and 5 the typed end text. It also owns the texts, the
 * record store, the sound effects and the options.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class IsoRPG extends MIDlet implements CommandListener {

    /** options[0]: sound effects on, options[1]: vibration on. */
    static boolean[] options = { true, true };

    private static String[] texts = new String[0];

    /** Main state: 1 and 2 title screens, 4 no saved game, 7 help page, 13 game, 14 menu, 15 loading. */
    int state;
    /** Sub-screen of state 13: 3 play, 1 object text, 5 end text; 0 and 2 pass through showScreen. */
    int subState;
    /** 2 while a level loads, 1 when it is done, 0 after the next unpaused frame. */
    int loadState;
    /** Hides of the game screen still to ignore. */
    int timer;
    /** The key the world handles on its next tick; 0xFFFF is none. */
    int keyCode = 0xFFFF;
    boolean busy;
    boolean skipNextKey;
    boolean keysEnabled;
    boolean pendingExit;
    /** True from choosing New game or Continue until the loading thread has the level ready. */
    boolean pendingLoad;
    int nextState = -1;

    IsoCanvas loader;
    GameScreen screen;
    Image[] images = new Image[3];
    Image background;
    Graphics screenGraphics;

    /** The typed text page: message is revealed into lines one character a frame. */
    String[] lines;
    String message;
    int messageIndex;
    int lineIndex;
    int lineHeight;
    int textX;
    int textY;
    Font textFont;
    Font font;
    boolean typing;
    boolean textHeld;

    String introText;
    /** 0: player name and 1: end code (record 1), 2: hero name, 3: second entry of the name form. */
    String[] profile = { "", "", "", "" };

    SoundManager soundManager;

    private Display display;
    private Displayable shown;
    /** True while a game is running, so the menu offers Resume, Save and Quit. */
    private boolean inGame;
    private List menu;
    private TextField nameField;
    private TextField codeField;
    private ChoiceGroup optionChoice;
    private final Command okCommand = new Command("OK", Command.OK, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);

    protected void startApp() {
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        final IsoCanvas splash = new IsoCanvas((MIDlet) this);
        // started once the display has shown the splash, which its frame loop waits for
        display.callSerially(new Runnable() {
            public void run() {
                new Thread(splash).start();
            }
        });
    }

    protected void pauseApp() {
        // Hiding the game screen already pauses the world (GameScreen.hideNotify).
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.active = false;
        }
    }

    /** Called by the splash once resources can be opened. */
    void initGame() throws Exception {
        texts = split(loadText(0, "text_en"), '\n');
        soundManager = new SoundManager();
        for (int i = 0; i < images.length; i++) {
            images[i] = Image.createImage("/images/t" + i);
        }
        textFont = font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        textX = 4;
        background = Image.createImage(176, 220);
        screenGraphics = background.getGraphics();
        loader = new IsoCanvas(this);
        screen = new GameScreen(this, 0, 0x1000);
        loader.loadNames(1);
    }

    void startGame() {
        setState(1);
    }

    void setState(int s) {
        state = s;
        switch (s) {
            case 1:
                waitScreen(3000);
                break;
            case 2:
                waitScreen(0);
                break;
            case 8:
                state = 7;
                waitScreen(0);
                break;
            case 4:
                inGame = false;
                state = 14;
                display.setCurrent(new Alert(null, "No saved game.", null, AlertType.INFO), shown = buildMenu());
                break;
            case 13:
            case 15:
                show(screen);
                // A loop still finishing its last frame goes on; one that has ended is started anew.
                if (screen.renderThread == null || !screen.renderThread.isAlive()) {
                    screen.startRendering(true);
                } else {
                    screen.active = true;
                }
                break;
            case 14:
                // The game loop idles while hidden; the world itself stops it for the menu key.
                show(buildMenu());
                break;
            default:
                break;
        }
    }

    /** Makes d current; setting the shown screen again would hide it, and a hide pauses the world. */
    private void show(Displayable d) {
        if (shown != d) {
            shown = d;
            display.setCurrent(d);
        }
    }

    private void waitScreen(int millis) {
        GameScreen wait = new GameScreen(this, millis, 0);
        // started first: a key released on a wait screen wakes its thread
        wait.startRendering(false);
        show(wait);
    }

    /** A timed or "press a key" screen is over. */
    void applyFlags(int flags, boolean b) {
        if (state == 1) {
            setState(2);
        } else if (state == 2 || state == 7) {
            setState(14);
        }
    }

    private List buildMenu() {
        menu = new List(inGame ? "Paused" : "Menu", List.IMPLICIT);
        String[] items = inGame ? new String[] { "Resume", "Save", "Options", "Help", "Quit" }
                : new String[] { "New game", "Continue", "Options", "Help", "Exit" };
        for (int i = 0; i < items.length; i++) {
            menu.append(items[i], null);
        }
        menu.setCommandListener(this);
        return menu;
    }

    public void commandAction(Command c, Displayable d) {
        if (d == menu) {
            switch (menu.getSelectedIndex()) {
                case 0:
                    if (inGame) {
                        setState(13);
                    } else {
                        nameField = new TextField("Name", profile[0], 12, TextField.ANY);
                        codeField = new TextField("Code", "", 12, TextField.ANY);
                        showForm("New game", nameField, codeField);
                    }
                    break;
                case 1:
                    if (inGame) {
                        boolean saved = loader.saveGame(2) > 0;
                        display.setCurrent(new Alert(null, saved ? "Game saved." : "Saving failed.", null, AlertType.INFO), menu);
                    } else {
                        if (profile[2].length() == 0) {
                            profile[2] = profile[0];
                        }
                        inGame = true;
                        beginLoad();
                        new StartThread(this).start();
                    }
                    break;
                case 2:
                    optionChoice = new ChoiceGroup("Options", ChoiceGroup.MULTIPLE, new String[] { "Sound", "Vibration" }, null);
                    optionChoice.setSelectedFlags(options);
                    showForm("Options", optionChoice, null);
                    break;
                case 3:
                    new TextLoader(this).start();
                    break;
                default:
                    if (inGame) {
                        inGame = false;
                        setState(14);
                    } else {
                        destroyApp(true);
                        notifyDestroyed();
                    }
                    break;
            }
        } else if (c == okCommand && optionChoice != null) {
            optionChoice.getSelectedFlags(options);
            optionChoice = null;
            setState(14);
        } else if (c == okCommand) {
            profile[0] = profile[2] = nameField.getString();
            profile[3] = codeField.getString();
            inGame = true;
            nextState = 13;
            subState = 3;
            beginLoad();
            new LoadThread(this).start();
        } else {
            optionChoice = null;
            setState(14);
        }
    }

    private void showForm(String title, javax.microedition.lcdui.Item first, javax.microedition.lcdui.Item second) {
        Form form = new Form(title);
        form.append(first);
        if (second != null) {
            form.append(second);
        }
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        show(form);
    }

    /** Shows the loading page while a loading thread builds the world. */
    private void beginLoad() {
        pendingLoad = true;
        pendingExit = false;
        keyCode = 0xFFFF;
        setState(15);
    }

    /**
     * 3 plays; 0 types the text of the used object and 4 the end text (both numbered by
     * loader.textId); 2 is a key on a finished text page: back to play, or after the end
     * text to the main menu.
     */
    void showScreen(int n) {
        switch (n) {
            case 0:
            case 4:
                String text = getText(loader.textId);
                if (loader.textId == 5 && !loader.bossMode) {
                    text = text + "\n" + profile[1];
                }
                startText(text);
                skipNextKey = true;
                subState = n == 0 ? 1 : 5;
                break;
            case 2:
                if (typing) {
                    break;
                }
                if (subState == 5) {
                    timer = 1;
                    inGame = false;
                    setState(14);
                } else {
                    loader.paused = pendingExit;
                    pendingExit = false;
                    subState = 3;
                }
                break;
            default:
                subState = n;
                break;
        }
    }

    private void startText(String text) {
        message = wrap(text, textFont, 176 - 2 * textX);
        lines = new String[split(message, '\n').length];
        lines[0] = "";
        messageIndex = 0;
        lineIndex = 0;
        typing = true;
        textY = 8 + (lines.length - 1) * lineHeight;
    }

    public void handleKey(int key) {
        if (pendingLoad) {
            return;
        }
        // The world hands no key on in the end text (and none at all once the player is dead).
        if (state == 13 && subState == 5) {
            showScreen(2);
            return;
        }
        if (!busy) {
            keyCode = key;
        }
    }

    /** Plays the SoundManager row of the highest bit set (bit n is row n) while sound is on. */
    void playSound(int bits) {
        if (!options[0] || soundManager == null || bits == 0) {
            return;
        }
        int row = 0;
        while ((bits >> (row + 1)) != 0) {
            row++;
        }
        soundManager.lastSound = row;
        new SoundThread(soundManager).start();
    }

    /** The game is over: its saved game (record id) is emptied. */
    void finishGame(int id) {
        writeRecord(new byte[0], id);
    }

    /** Writes data as the given record, adding empty records up to it; returns the id, or -1. */
    int writeRecord(byte[] data, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("isorpg", true);
            try {
                while (store.getNextRecordID() <= id) {
                    store.addRecord(new byte[0], 0, 0);
                }
                store.setRecord(id, data, 0, data.length);
                return id;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /** The record's bytes, or null when it is missing or empty. */
    byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("isorpg", false);
            try {
                byte[] data = store.getRecord(id);
                return data == null || data.length == 0 ? null : data;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Line id of the string table, or "" past its end. */
    static String getText(int id) {
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /** The UTF-8 text resource /name from byte offset on. */
    String loadText(int offset, String name) {
        try {
            InputStream in = IsoCanvas.openResource(getClass(), "/" + name);
            byte[] data = new byte[in.available()];
            in.read(data);
            return new String(data, offset, data.length - offset, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Sum of length bytes from offset, each step multiplied by factor, as 16 bits. */
    static int checksum(byte[] data, int seed, int offset, int length, int factor) {
        int sum = seed;
        for (int i = offset; i < offset + length; i++) {
            sum = sum * factor + (data[i] & 0xff);
        }
        return sum & 0xffff;
    }

    /** Chains each byte into the next by XOR, so every byte depends on all before it. */
    static void scramble(byte[] data) {
        for (int i = 1; i < data.length; i++) {
            data[i] ^= data[i - 1];
        }
    }

    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** One letter per name character, from a running hash of the data bytes and the name. */
    static void encodeCode(byte[] data, String name, char[] out) {
        int hash = 0;
        for (int i = 0; i < out.length; i++) {
            hash = hash * 2873 + (data[i % data.length] & 0xff) + name.charAt(i);
            out[i] = CODE_LETTERS.charAt(hash >>> 11 & 31);
        }
    }

    /** The loading message, one line in a band across the middle. */
    void drawMessage(Graphics g, int color, int backColor, String text) {
        g.setColor(backColor);
        g.fillRect(0, 100, 176, lineHeight + 8);
        g.setColor(color);
        g.setFont(textFont);
        g.drawString(text, 88, 104, Graphics.TOP | Graphics.HCENTER);
    }

    /** A whole page: the help text in state 7, the loading text in state 15. */
    void drawOverlay(Graphics g, int color, int backColor) {
        g.setColor(backColor);
        g.fillRect(0, 0, 176, 220);
        g.setColor(color);
        g.setFont(textFont);
        String[] page = split(wrap(state == 7 ? introText : getText(48), textFont, 176 - 2 * textX), '\n');
        for (int i = 0; i < page.length; i++) {
            g.drawString(page[i], textX, 4 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Breaks text into lines no wider than width, at spaces where it can. */
    static String wrap(String text, Font f, int width) {
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lineStart = out.length() + 1;
                space = -1;
            } else if (f.stringWidth(out.toString().substring(lineStart) + c) > width) {
                if (space >= 0) {
                    out.setCharAt(space, '\n');
                    lineStart = space + 1;
                } else {
                    out.append('\n');
                    lineStart = out.length();
                }
                space = -1;
            }
            if (c == ' ') {
                space = out.length();
            }
            out.append(c);
        }
        return out.toString();
    }

    static String[] split(String s, char c) {
        int count = 1;
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, i + 1)) {
            count++;
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf(c, start);
            if (end < 0) {
                end = s.length();
            }
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }
}
