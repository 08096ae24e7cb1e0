/*
 * Canvas base that forces full-screen mode and reports the fixed 176 by 220 pixel screen.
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
        return 220;
    }

    public BaseCanvas() {
        setFullScreenMode(true);
    }
}
