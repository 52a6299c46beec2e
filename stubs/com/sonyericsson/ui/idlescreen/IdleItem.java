/*
 * Stand-in for the phone's idle-screen API (com.sonyericsson.ui.idlescreen): an item that the
 * standby screen shows. The subclass paints it; IdleScreen calls showNotify() when it shows and
 * hideNotify() when it hides it. repaint() may be called from any thread.
 */
package com.sonyericsson.ui.idlescreen;

import javax.microedition.lcdui.Graphics;

public abstract class IdleItem
{
    final String label;

    /** The standby screen showing this item, or null. */
    volatile IdleScreen screen;

    /** Only recorded. */
    volatile boolean paintMode;

    protected IdleItem(String label)
    {
        this.label = label;
    }

    protected void setPaintMode(boolean paintMode)
    {
        this.paintMode = paintMode;
    }

    /** Asks the standby screen to paint this item again, if it shows it. */
    protected void repaint()
    {
        IdleScreen s = screen;
        if( s != null )
        {
            s.requestPaint();
        }
    }

    protected abstract void paint(Graphics g, int w, int h);

    protected void showNotify()
    {
    }

    protected void hideNotify()
    {
    }

    protected abstract int getMinContentWidth();

    protected abstract int getMinContentHeight();

    protected abstract int getPrefContentWidth(int height);

    protected abstract int getPrefContentHeight(int width);

    protected void release()
    {
    }
}
