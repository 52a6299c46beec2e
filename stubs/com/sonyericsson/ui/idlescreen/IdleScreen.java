/*
 * Stand-in for the phone's idle-screen API (com.sonyericsson.ui.idlescreen): the phone's
 * 240x320 standby screen. setHomescreen(item) puts the item in a small window of its own beside
 * the emulator's window (no window when java.awt.headless is true). On the phone the standby
 * screen is seen only while no MIDlet screen covers it; MicroEmulator never sends the MIDlet to
 * the background, so here the standby screen counts as shown while its window is the active one:
 * the item gets showNotify() when the window becomes active, hideNotify() when it stops being so,
 * and is painted, into a MIDP Image whose pixels are copied to the window, only in between. The
 * select key (Enter) opens the item: the standby screen is covered, the emulator's window gets the
 * focus and the MIDlet's current screen is shown again. Showing, hiding, painting and keys all run
 * on the AWT event thread; repaint() only queues a paint. Headless tests call standbyShown(),
 * standbyCovered() and keyPressed() there, as the window's handlers do.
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

    /** Whether the standby screen is seen (its window is active), so that the item is shown. */
    private boolean showing;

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

    /** Puts item on the standby screen, or removes the item there when item is null. */
    public void setHomescreen(final IdleItem item)
    {
        final Runnable change = new Runnable()
        {
            public void run()
            {
                show(item);
            }
        };
        if( item == null )
        {
            // Also after the MIDlet has ended, when its display serves no more events.
            EventQueue.invokeLater(change);
            return;
        }
        // Like the phone, the item arrives only after the MIDlet's event in progress (such as the
        // one constructing the item) has ended.
        display.callSerially(new Runnable()
        {
            public void run()
            {
                EventQueue.invokeLater(change);
            }
        });
    }

    /** The standby screen is seen: the item shows. */
    void standbyShown()
    {
        if( shown != null && !showing )
        {
            showing = true;
            shown.showNotify();
            requestPaint();
        }
    }

    /** The standby screen is covered: the item hides. */
    void standbyCovered()
    {
        if( showing )
        {
            showing = false;
            shown.hideNotify();
        }
    }

    /**
     * A key pressed on the standby screen goes to the key listener. The select key then opens the
     * item: the phone covers the standby screen and brings the MIDlet's current screen back.
     */
    void keyPressed(int keyCode)
    {
        IdleKeyListener l = keyListener;
        if( l != null )
        {
            l.onIdleKeyPressed(new IdleKey(keyCode));
        }
        if( keyCode != KeyEvent.VK_ENTER || !showing )
        {
            return;
        }
        standbyCovered();
        Frame emulator = emulatorFrame();
        if( emulator != null )
        {
            emulator.toFront();
            emulator.requestFocus();
        }
        final Display d = display;
        d.callSerially(new Runnable()
        {
            public void run()
            {
                d.setCurrent(d.getCurrent());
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
            standbyCovered();
            shown = null;
            old.screen = null;
            if( frame != null )
            {
                frame.dispose();
                frame = null;
            }
        }
        if( item == null )
        {
            return;
        }
        shown = item;
        item.screen = this;
        if( GraphicsEnvironment.isHeadless() )
        {
            return;
        }
        final JFrame f = new JFrame("待机屏幕");
        frame = f;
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
                IdleScreen.this.keyPressed(e.getKeyCode());
            }
        });
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowActivated(WindowEvent e)
            {
                if( frame == f )
                {
                    standbyShown();
                }
            }

            public void windowDeactivated(WindowEvent e)
            {
                if( frame == f )
                {
                    standbyCovered();
                }
            }
        });
        frame.pack();
        placeBesideEmulator(frame);
        paintNow();
        frame.setVisible(true);
    }

    /** Puts the window to the right of the emulator's window, if there is one. */
    private void placeBesideEmulator(JFrame f)
    {
        Frame emulator = emulatorFrame();
        if( emulator != null )
        {
            f.setLocation(emulator.getX() + emulator.getWidth(), emulator.getY());
        }
    }

    /** The first visible window other than the standby screen's, or null. */
    private Frame emulatorFrame()
    {
        Frame[] frames = Frame.getFrames();
        for( int i = 0; i < frames.length; i++ )
        {
            if( frames[i] != frame && frames[i].isShowing() )
            {
                return frames[i];
            }
        }
        return null;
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
        // A covered item is not painted: the window shows the plain wallpaper.
        if( showing )
        {
            try
            {
                item.paint(g, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
            catch( RuntimeException e )
            {
                System.err.println("IdleItem " + item.label + ": paint failed: " + e);
            }
        }
        if( frame != null )
        {
            image.getRGB(rgb, 0, SCREEN_WIDTH, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            pixels.setRGB(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, rgb, 0, SCREEN_WIDTH);
            frame.repaint();
        }
    }
}
