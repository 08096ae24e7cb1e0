/*
 * Canvas base that forces full-screen mode and reports a fixed 176 by 205 pixel size.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {

    @Override
    public int getWidth() {
        return 176;
    }

    @Override
    public int getHeight() {
        return 220 - 15;
    }

    public BaseCanvas() {
        setFullScreenMode(true);
    }
}
