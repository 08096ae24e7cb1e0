/*
 * Full-screen canvas that draws whichever view the game's state selects, reading images, text
 * lines and panels straight from the shared IsoRPG object. startRendering starts a RenderThread
 * for this screen. It must run before any key is released while bit 4096 of flags is clear,
 * because that path synchronizes on the thread. With bit 4096 set, key presses and repeats go to
 * the game; otherwise the release of a key pressed on this screen sets flags to 4 and wakes
 * whatever waits on the thread. The
 * visibility callbacks update visible and count down the game's timer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {

    RenderThread renderThread;

    IsoRPG game;
    int mode;
    /**
     * Bit 4096 routes keys to the game, and keyReleased overwrites the whole value with 4 when
     * that bit is clear.
     */
    int flags;
    public boolean active;
    public boolean visible;
    private boolean keyDown;
    int frameDelay;

    long lastTime;

    public GameScreen(IsoRPG game, int mode, int flags) {
        this.frameDelay = 200;
        this.setFullScreenMode(true);
        this.game = game;
        this.mode = mode;
        this.flags = flags;
    }

    public final void startRendering(boolean active) {
        this.active = active;
        this.visible = true;
        this.renderThread = new RenderThread(this);
        this.renderThread.start();
    }

    public final void paint(Graphics g) {
        IsoRPG rpg = this.game;
        switch (rpg.state) {
            case 1: {
                Image image;
                // Centres image 0 on the 176 by 220 screen, so a 100 pixel wide image lands at x
                // (176 - 100) / 2 = 38. With no image nothing is drawn.
                if ((image = rpg.images[0]) != null) {
                    g.drawImage(image, (176 - image.getWidth()) / 2, (220 - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            }

            case 2: {
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 220);
                Image upper = rpg.images[1];
                Image lower = rpg.images[2];
                if (upper != null) {
                    // x 88 is half of 176, so with HCENTER both images are centred horizontally.
                    g.drawImage(upper, 88, 64, Graphics.TOP | Graphics.HCENTER);
                }
                if (lower != null) {
                    g.drawImage(lower, 88, 137, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                break;
            }

            case 7: {
                rpg.drawOverlay(g, 0, 0xFFFFFF);
                return;
            }

            case 13: {

                switch (rpg.subState) {
                    case 1:
                    case 5:
                        // The text screen shows while the world is not paused, and once it is
                        // paused the world draws itself instead.
                        if (!rpg.loader.paused) {
                            // plain text screen: white lines on black
                            if (rpg.lines != null) {
                                g.setClip(0, 0, 176, 220);
                                g.setColor(0);
                                g.fillRect(0, 0, 176, 220);
                                g.setColor(0xFFFFFF);
                                Font oldFont = g.getFont();
                                g.setFont(rpg.textFont);

                                for (int i = 0; i < rpg.lines.length; ++i) {
                                    if (rpg.lines[i] != null) {
                                        // Null lines are skipped but keep their slot, so line i
                                        // always sits at textY + i * lineHeight.
                                        g.drawString(rpg.lines[i], rpg.textX, rpg.textY + i * rpg.lineHeight, Graphics.TOP | Graphics.LEFT);
                                    }
                                }

                                // Restoring the font keeps later drawing unaffected by textFont.
                                g.setFont(oldFont);
                            }
                            return;
                        }
                        rpg.loader.render(g);
                        return;

                    case 3:
                        if (rpg.loader.loadingText != null) {
                            rpg.drawMessage(g, 0xFFFFFF, 0x000000, rpg.loader.loadingText);
                            // During phases 1 and 2 the message stays and nothing else is drawn.
                            // In other phases it is cleared, so it shows for one frame only.
                            if (rpg.loadState == 2 || rpg.loadState == 1) {
                                break;
                            }
                            rpg.loader.loadingText = null;
                        }

                        if (!rpg.loader.paused) {
                            if (rpg.loadState == 0) {
                                g.drawImage(rpg.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                                return;
                            }
                            break;
                        }
                        rpg.loader.render(g);
                        break;

                    default:
                        break;
                }
                return;
            }

            case 15: {
                rpg.drawOverlay(g, 0xFFFFFF, 0x000000);
                break;
            }

            default:
                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        if ((this.flags & 4096) != 0) {
            this.game.handleKey(keyCode);
        } else {
            this.keyDown = true;
        }
    }

    protected final void keyRepeated(int keyCode) {
        if ((this.flags & 4096) != 0) {
            this.game.handleKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if ((this.flags & 4096) != 0) {
            if (this.game.keysEnabled)
                this.game.keyCode = 0xFFFF;
        } else if (this.keyDown) {
            // only a key pressed on this screen counts, not the release of the key that opened it
            this.flags = 4;
            // notifyAll needs the monitor, hence the synchronized block.
            synchronized (this.renderThread) {
                this.renderThread.notifyAll();
            }
        }

    }

    public final void hideNotify() {
        this.visible = false;
        // Each hide uses one tick of timer, and once it reaches 0 the next hide acts. In substates
        // 1 and 5 it requests exit, otherwise it pauses the world. With timer 2, the third hide
        // acts.
        if (this.game.subState != 1 && this.game.subState != 5) {
            if (this.game.timer <= 0) {
                this.game.loader.paused = true;
            } else {
                --this.game.timer;
            }
        } else if (this.game.timer <= 0) {
            this.game.pendingExit = true;
        } else {
            --this.game.timer;
        }

    }

    public final void showNotify() {
        this.visible = true;
    }
}
