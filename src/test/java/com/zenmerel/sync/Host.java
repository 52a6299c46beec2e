/*
 * Test helper: starts DCDMIDlet the way the host does, in-process in a headless MicroEmulator with
 * its memory record stores, and drives the canvas with the device's key codes.
 */
package com.zenmerel.sync;

import com.sonyericsson.ui.idlescreen.IdleScreen;

import dcdserver.DcdServer;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Host {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Host() {
    }

    /**
     * A first start: a new emulator, so every record store is empty. Headless puts "--rms memory"
     * first; emulatorArgs come after it (a later "--rms file" overrides it).
     */
    static DCDMIDlet start(String... emulatorArgs) {
        String[] common = {"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml",
                "--impl", "org.microemu.cldc.file.FileSystem", DCDMIDlet.class.getName()};
        String[] args = new String[emulatorArgs.length + common.length];
        System.arraycopy(emulatorArgs, 0, args, 0, emulatorArgs.length);
        System.arraycopy(common, 0, args, emulatorArgs.length, common.length);
        Headless.main(args);
        return (DCDMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Copies the sample channels (stubs/dcd-data) into data, serves them with the DCD server
     * replacement on a free port and points the MIDlet's gateway at it.
     */
    static DcdServer serve(File data) throws IOException {
        for (File f : new File("stubs/dcd-data").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        DcdServer server = DcdServer.start(0, data);
        System.setProperty("dcd.gateway", "127.0.0.1:" + server.getPort());
        return server;
    }

    /** Standard output, copied into a buffer from construction until restore(). */
    static final class Stdout extends OutputStream {
        private final PrintStream original = System.out;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        Stdout() throws UnsupportedEncodingException {
            System.setOut(new PrintStream(this, true, "UTF-8"));
        }

        public synchronized void write(int b) {
            original.write(b);
            buffer.write(b);
        }

        public synchronized void write(byte[] b, int off, int len) {
            original.write(b, off, len);
            buffer.write(b, off, len);
        }

        synchronized String text() {
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }

        synchronized void reset() {
            buffer.reset();
        }

        void restore() {
            System.setOut(original);
        }
    }

    /** A later start of the application on the same phone: the record stores are kept. */
    static DCDMIDlet restart() {
        DCDMIDlet midlet = new DCDMIDlet();
        midlet.startApp();
        return midlet;
    }

    /**
     * Presses keys on the display's event thread, where the phone delivers them: a repaint from
     * another thread can race MicroEmulator's event thread.
     */
    static void keys(final Displayable screen, final int... codes) {
        onEventThread(() -> {
            for (int code : codes) {
                if (screen instanceof FeedCanvas) {
                    ((FeedCanvas) screen).keyPressed(code);
                } else {
                    ((SettingsCanvas) screen).keyPressed(code);
                }
            }
        });
    }

    private static void onEventThread(Runnable action) {
        FutureTask<Void> task = new FutureTask<>(action, null);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(task);
        try {
            task.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs a step of the standby screen on the AWT event thread, as its window's handlers do:
     * "standbyShown", "standbyCovered", or "keyPressed" with an AWT key code. The display's queue
     * is drained first, so that an item put there has arrived.
     */
    static void standby(final String step, final int... keyCode) throws Exception {
        onEventThread(() -> { });
        EventQueue.invokeAndWait(() -> {
            try {
                java.lang.reflect.Field instance = IdleScreen.class.getDeclaredField("instance");
                instance.setAccessible(true);
                java.lang.reflect.Method method = keyCode.length == 0 ? IdleScreen.class.getDeclaredMethod(step)
                        : IdleScreen.class.getDeclaredMethod(step, int.class);
                method.setAccessible(true);
                method.invoke(instance.get(null), keyCode.length == 0 ? new Object[0] : new Object[] {keyCode[0]});
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Paints the canvas once, as the device would. */
    static void paint(FeedCanvas canvas) {
        canvas.paint(Image.createImage(240, 320).getGraphics());
    }

    /** Opens the main menu (left soft key) and runs the item with the given label. */
    static void menu(final FeedCanvas canvas, final String label) {
        onEventThread(() -> {
            canvas.keyPressed(LEFT_SOFT);
            while (!label.equals(canvas.menuItems[menuIndex(canvas)])) {
                canvas.keyPressed(DOWN);
            }
            canvas.keyPressed(FIRE);
        });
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
