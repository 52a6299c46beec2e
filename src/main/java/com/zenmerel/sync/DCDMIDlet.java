/*
 * The MIDlet the host starts. On the first startApp it creates the main FeedCanvas, restores the
 * stored settings into it, shows it and, when the standby-screen setting is on, puts the
 * IdleChannelItem on the phone's idle screen; every later startApp shows the canvas again.
 * showStandby puts the item there or releases it; exitApp releases it and ends the application.
 */
package com.zenmerel.sync;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 快讯应用主类
 */
public final class DCDMIDlet extends MIDlet {

    /**
     * 显示对象
     */
    protected Display display;
    /**
     * 主界面
     */
    protected FeedCanvas mainCanvas;
    /**
     * 待机屏幕项目，未启用待机屏幕显示时为空
     */
    protected IdleChannelItem monitor;

    /**
     * 启动应用
     */
    protected void startApp() {
        if (display != null) {
            display.setCurrent(mainCanvas);
            return;
        }
        display = Display.getDisplay(this);
        mainCanvas = new FeedCanvas(this, 1);
        // DataStore.settings was pointed at mainCanvas by its constructor.
        DataStore.loadSettings();
        display.setCurrent(mainCanvas);
        showStandby(mainCanvas.standbyOn);
    }

    /**
     * 待机屏幕显示：打开时放上待机屏幕项目（若尚无），关闭时释放它
     *
     * @param on 是否显示
     */
    protected void showStandby(boolean on) {
        if (on && monitor == null) {
            monitor = new IdleChannelItem(this);
        } else if (!on && monitor != null) {
            monitor.release();
            monitor = null;
        }
    }

    /**
     * 暂停应用
     */
    protected void pauseApp() {
    }

    /**
     * 销毁应用
     *
     * @param unconditional 是否无条件
     */
    protected void destroyApp(boolean unconditional) {
        showStandby(false);
    }

    /**
     * 退出应用
     */
    protected void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
