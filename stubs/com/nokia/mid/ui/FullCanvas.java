/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that puts
 * itself in full-screen mode, written from the game's use of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's, addCommand is not blocked here.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
