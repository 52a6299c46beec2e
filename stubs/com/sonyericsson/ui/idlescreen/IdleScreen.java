/*
 * Stand-in for the phone's idle-screen API (com.sonyericsson.ui.idlescreen): the phone's
 * 240x320 standby screen. setHomescreen(item) shows the item in a small window of its own beside
 * the emulator's window (off screen only when java.awt.headless is true), calls showNotify()
 * once it shows, and paints it into a MIDP Image whose pixels are copied to the window. Showing,
 * hiding, painting and keys all run on the AWT event thread; repaint() only queues a paint.
 */
package com.sonyericsson.ui.idlescreen;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public final class IdleScreen
{
    // Not WIDTH and HEIGHT: inside the AWT component below, those names mean ImageObserver's flags.
    private static final int SCREEN_WIDTH = 240;

    private static final int SCREEN_HEIGHT = 320;

    /** The wallpaper the item is painted over. */
    private static final int WALLPAPER = 0x203040;

    private static IdleScreen instance;

    /** The display of the MIDlet that asked last; its event thread orders the screen changes. */
    private volatile Display display;

    private volatile IdleKeyListener keyListener;

    /** Only recorded. */
    private volatile boolean status;

    private final AtomicBoolean paintQueued = new AtomicBoolean();

    // The fields below are used on the AWT event thread only.

    private IdleItem shown;

    private Image image;

    private JFrame frame;

    private BufferedImage pixels;

    private int[] rgb;

    private IdleScreen()
    {
    }

    public static synchronized IdleScreen getIdleScreen(Display display)
    {
        if( instance == null )
        {
            instance = new IdleScreen();
        }
        instance.display = display;
        return instance;
    }

    public void showStatus(boolean show)
    {
        this.status = show;
    }

    public void setIdleKeyListener(IdleKeyListener listener)
    {
        this.keyListener = listener;
    }

    /** Shows item on the standby screen, or hides the shown item when item is null. */
    public void setHomescreen(final IdleItem item)
    {
        // Like the phone, the screen changes only after the MIDlet's event in progress (such as
        // the one constructing the item) has ended.
        display.callSerially(new Runnable()
        {
            public void run()
            {
                EventQueue.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        show(item);
                    }
                });
            }
        });
    }

    void requestPaint()
    {
        if( paintQueued.compareAndSet(false, true) )
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    paintQueued.set(false);
                    paintNow();
                }
            });
        }
    }

    private void show(final IdleItem item)
    {
        if( item == shown )
        {
            return;
        }
        final IdleItem old = shown;
        if( old != null )
        {
            shown = null;
            old.screen = null;
            if( frame != null )
            {
                frame.dispose();
                frame = null;
            }
            old.hideNotify();
        }
        if( item == null )
        {
            return;
        }
        shown = item;
        item.screen = this;
        if( GraphicsEnvironment.isHeadless() )
        {
            item.showNotify();
            requestPaint();
            return;
        }
        frame = new JFrame("待机屏幕");
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.setAutoRequestFocus(false);
        frame.getContentPane().add(new JComponent()
        {
            {
                setPreferredSize(new Dimension(SCREEN_WIDTH, SCREEN_HEIGHT));
            }

            protected void paintComponent(java.awt.Graphics g)
            {
                g.drawImage(pixels, 0, 0, null);
            }
        });
        frame.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                IdleKeyListener l = keyListener;
                if( l != null )
                {
                    l.onIdleKeyPressed(new IdleKey(e.getKeyCode()));
                }
            }
        });
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                if( shown == item )
                {
                    item.showNotify();
                    requestPaint();
                }
            }
        });
        frame.pack();
        placeBesideEmulator(frame);
        paintNow();
        frame.setVisible(true);
    }

    /** Puts the window to the right of the first other visible window, if there is one. */
    private static void placeBesideEmulator(JFrame f)
    {
        Frame[] frames = Frame.getFrames();
        for( int i = 0; i < frames.length; i++ )
        {
            if( frames[i] != f && frames[i].isShowing() )
            {
                f.setLocation(frames[i].getX() + frames[i].getWidth(),
                        frames[i].getY());
                return;
            }
        }
    }

    private void paintNow()
    {
        IdleItem item = shown;
        if( item == null )
        {
            return;
        }
        if( image == null )
        {
            image = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
            rgb = new int[SCREEN_WIDTH * SCREEN_HEIGHT];
            pixels = new BufferedImage(SCREEN_WIDTH, SCREEN_HEIGHT, BufferedImage.TYPE_INT_RGB);
        }
        Graphics g = image.getGraphics();
        g.setColor(WALLPAPER);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        try
        {
            item.paint(g, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        catch( RuntimeException e )
        {
            System.err.println("IdleItem " + item.label + ": paint failed: " + e);
        }
        if( frame != null )
        {
            image.getRGB(rgb, 0, SCREEN_WIDTH, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            pixels.setRGB(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, rgb, 0, SCREEN_WIDTH);
            frame.repaint();
        }
    }
}
