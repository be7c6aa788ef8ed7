// Stand-in for Nokia's UI API, which no registry serves: a Canvas that turns full-screen mode on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
