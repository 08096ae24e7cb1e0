/*
 * Stand-in for Nokia's device API class com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a plain MIDP Canvas that shows itself in full-screen mode. Only GameCanvas (the Nokia port's
 * canvas) extends it; the running game does not use it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
