import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/** Test helper: drives IsoRPG in-process from its start by keys, the way a player does. */
public class GameDriver {
    final IsoRPG game;

    GameDriver() throws Exception {
        game = MicroEmu.start(IsoRPG.class);
        waitFor("title screen", new Check() {
            public boolean ok() {
                return game.state == 1;
            }
        });
        final Object first = MicroEmu.current();
        MicroEmu.press(-5);
        waitFor("second title screen", new Check() {
            public boolean ok() {
                return game.state == 2 && MicroEmu.current() != first && waiting();
            }
        });
        MicroEmu.press(-5);
        waitFor("menu", new Check() {
            public boolean ok() {
                return MicroEmu.current() instanceof List;
            }
        });
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            System.out.println(e.getKey() + " " + java.util.Arrays.toString(e.getValue()));
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** True when the current screen is a wait screen whose thread waits for a key. */
    static boolean waiting() {
        Object screen = MicroEmu.current();
        return screen instanceof GameScreen && ((GameScreen) screen).renderThread.getState() == Thread.State.WAITING;
    }

    List menu() {
        return (List) MicroEmu.current();
    }

    /** Selects the menu item with this label. */
    void choose(String label) throws InterruptedException {
        List list = menu();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                MicroEmu.press(-5);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** New game from the main menu with the name form filled in; returns once play has begun. */
    void newGame(String name, String code) throws InterruptedException {
        choose("New game");
        Form form = (Form) MicroEmu.current();
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(code);
        MicroEmu.command("OK");
        waitPlay();
    }

    void waitPlay() throws InterruptedException {
        waitFor("play", new Check() {
            public boolean ok() {
                return game.state == 13 && game.subState == 3 && game.loadState == 0 && game.loader.actors[0] != null;
            }
        });
        game.screen.frameDelay = 40;
    }

    /** Presses a key in play and waits until the world has taken it and the player is idle again. */
    void key(int code) throws InterruptedException {
        waitFor("world idle", new Check() {
            public boolean ok() {
                return !game.busy && game.keyCode == 0xFFFF;
            }
        });
        MicroEmu.press(code);
        waitFor("key taken", new Check() {
            public boolean ok() {
                return game.keyCode == 0xFFFF && (game.state != 13 || game.subState != 3 || game.loader.actors[0].state[0] == 0);
            }
        });
    }

    Actor player() {
        return game.loader.actors[0];
    }

    int[] at() {
        return new int[] { player().x[0], player().y[0], player().z[0], player().direction[0] };
    }

    /** The state record of entry n of the shipped world (offsets of design/data.md 6.1). */
    static final int[] RECORD = { 0, 20, 40, 48, 53, 59, 62, 68, 74, 80, 98, 118, 123, 134, 139 };

    byte record(int n, int field) {
        return game.loader.entityStates[RECORD[n] + field];
    }

    /** Stops record n's unit or object from acting, so a test can reach the others undisturbed. */
    void switchOff(int n) {
        game.loader.entityStates[RECORD[n] + 2] = 1;
    }

    /** Puts the player on (x, y, z) facing dir, as a door does. */
    void place(int x, int y, int z, int dir) {
        IsoCanvas w = game.loader;
        Actor p = player();
        int from = (p.x[0] * w.mapHeight + p.y[0]) * w.mapDepth + p.z[0];
        int to = (x * w.mapHeight + y) * w.mapDepth + z;
        byte self = w.cellGrid[from];
        w.cellGrid[from] = p.underCell[0];
        p.setPosition(x, y, z, 0);
        p.setDirection(dir, 0);
        p.underCell[0] = w.cellGrid[to];
        w.cellGrid[to] = self;
    }

    /** Turns the player (key 6) until it faces dir: 0 z-1, 1 x+1, 2 z+1, 3 x-1. */
    void face(int dir) throws InterruptedException {
        while (player().direction[0] != dir) {
            key('6');
        }
    }

    /** The facing from the player to the neighbouring cell (x, z), or -1 when it is not next to it. */
    int directionTo(int x, int z) {
        int dx = x - player().x[0];
        int dz = z - player().z[0];
        if (Math.abs(dx) + Math.abs(dz) != 1) {
            return -1;
        }
        return dz == -1 ? 0 : dx == 1 ? 1 : dz == 1 ? 2 : 3;
    }

    /** Back to the main menu through the in-game menu's Quit, when a game is on. */
    void quitToMenu() throws InterruptedException {
        if (game.state == 13 && game.subState == 5) {
            waitFor("the end text typed", new Check() {
                public boolean ok() {
                    return !game.typing;
                }
            });
            MicroEmu.press('5');
            MicroEmu.press('5');
        } else if (game.state == 13) {
            key(-7);
            waitFor("menu", new Check() {
                public boolean ok() {
                    return MicroEmu.current() instanceof List;
                }
            });
            choose("Quit");
        }
    }

    void stop() throws Exception {
        MicroEmu.stop(game);
    }
}
