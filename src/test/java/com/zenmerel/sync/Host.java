/*
 * Test helper: starts DCDMIDlet the way the host does, in-process in a headless MicroEmulator with
 * its memory record stores, and drives the canvas with the device's key codes.
 */
package com.zenmerel.sync;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Host {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Host() {
    }

    /** A first start: a new emulator, so every record store is empty. */
    static DCDMIDlet start() {
        Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml",
                "--impl", "org.microemu.cldc.file.FileSystem", DCDMIDlet.class.getName()});
        return (DCDMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** A later start of the application on the same phone: the record stores are kept. */
    static DCDMIDlet restart() {
        DCDMIDlet midlet = new DCDMIDlet();
        midlet.startApp();
        return midlet;
    }

    static void keys(Displayable screen, int... codes) {
        for (int code : codes) {
            if (screen instanceof FeedCanvas) {
                ((FeedCanvas) screen).keyPressed(code);
            } else {
                ((SettingsCanvas) screen).keyPressed(code);
            }
        }
    }

    /** Paints the canvas once, as the device would. */
    static void paint(FeedCanvas canvas) {
        canvas.paint(Image.createImage(240, 320).getGraphics());
    }

    /** Opens the main menu (left soft key) and runs the item with the given label. */
    static void menu(FeedCanvas canvas, String label) {
        keys(canvas, LEFT_SOFT);
        while (!label.equals(canvas.menuItems[menuIndex(canvas)])) {
            keys(canvas, DOWN);
        }
        keys(canvas, FIRE);
    }

    static int menuIndex(FeedCanvas canvas) {
        return ((Integer) field(canvas, "menuIndex")).intValue();
    }

    /** Reads a private field of the class under test. */
    static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to the given time for a condition that another thread brings about. */
    static void await(String what, long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
