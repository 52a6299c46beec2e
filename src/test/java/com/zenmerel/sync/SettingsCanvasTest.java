package com.zenmerel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The settings screen: 从不连接 and 慢 chosen with the keys, then saved or abandoned. */
public class SettingsCanvasTest {

    @Test
    public void saveKeepsTheChosenModeAndSpeedInTheCanvasAndTheStore() throws InterruptedException {
        FeedCanvas canvas = changeModeAndSpeed(Host.LEFT_SOFT);
        assertEquals(1, canvas.connectMode);
        assertEquals(2, canvas.scrollSpeed);
        FeedCanvas restarted = Host.restart().mainCanvas;
        assertEquals(1, restarted.connectMode);
        assertEquals(2, restarted.scrollSpeed);
    }

    @Test
    public void backLeavesTheSettingsAsTheyWere() throws InterruptedException {
        FeedCanvas canvas = changeModeAndSpeed(Host.RIGHT_SOFT);
        assertEquals(2, canvas.connectMode);
        assertEquals(1, canvas.scrollSpeed);
        FeedCanvas restarted = Host.restart().mainCanvas;
        assertEquals(2, restarted.connectMode);
        assertEquals(1, restarted.scrollSpeed);
    }

    @Test
    public void theStandbySettingTakesEffectOnSave() throws InterruptedException {
        DCDMIDlet midlet = Host.start();
        Host.await("the canvas on screen", 5000, () -> midlet.display.getCurrent() == midlet.mainCanvas);
        Thread banner = (Thread) Host.field(midlet.monitor, "worker");
        toggleStandbyAndSave(midlet);
        assertFalse(midlet.mainCanvas.standbyOn);
        assertNull(midlet.monitor);
        banner.join(2000);
        assertFalse(banner.isAlive());
        toggleStandbyAndSave(midlet);
        assertNotNull(midlet.monitor);
    }

    /** 设置, the focus up (wrapping) to 待机屏幕显示, FIRE to toggle it, and 保存. */
    private static void toggleStandbyAndSave(DCDMIDlet midlet) throws InterruptedException {
        Host.menu(midlet.mainCanvas, "设置");
        Host.await("the settings screen", 5000, () -> midlet.display.getCurrent() instanceof SettingsCanvas);
        Host.keys(midlet.display.getCurrent(), Host.UP, Host.FIRE, Host.LEFT_SOFT);
        Host.await("the canvas back", 5000, () -> midlet.display.getCurrent() == midlet.mainCanvas);
    }

    /**
     * First start (国际漫游下关闭, 中), 设置, then the connection mode up to 从不连接 and the speed down
     * to 慢, and the given soft key; returns once the canvas is back on screen.
     */
    private static FeedCanvas changeModeAndSpeed(int softKey) throws InterruptedException {
        DCDMIDlet midlet = Host.start();
        FeedCanvas canvas = midlet.mainCanvas;
        Host.await("the canvas on screen", 5000, () -> midlet.display.getCurrent() == canvas && midlet.monitor != null);
        assertEquals(2, canvas.connectMode);
        assertEquals(1, canvas.scrollSpeed);
        Host.menu(canvas, "设置");
        Host.await("the settings screen", 5000, () -> midlet.display.getCurrent() instanceof SettingsCanvas);
        SettingsCanvas settings = (SettingsCanvas) midlet.display.getCurrent();
        Host.keys(settings, Host.FIRE, Host.UP, Host.FIRE,     // connection mode: 从不连接
                Host.DOWN, Host.DOWN,                           // focus on the speed
                Host.FIRE, Host.DOWN, Host.FIRE);               // speed: 慢
        assertEquals(1, settings.connModeItem.getSelectedIndex());
        assertEquals(2, settings.scrollSpeedItem.getSelectedIndex());
        Host.keys(settings, softKey);
        Host.await("the canvas back", 5000, () -> midlet.display.getCurrent() == canvas);
        return canvas;
    }
}
