/*
 * Full-screen settings screen opened from the main menu's 设置 entry. It holds four drawn
 * controls, one under the other: a ComboBox for the connection mode, a CheckBox for auto-start,
 * a ComboBox for the scroll speed and a CheckBox for the standby display. FeedCanvas copies its
 * setting fields into the controls before showing it. Up and down move the focus (or the cursor
 * of an open ComboBox), FIRE goes to the focused control, the left soft key writes the values
 * back to FeedCanvas, stores them through DataStore, applies the standby display at once and
 * returns, and the right soft key returns without saving.
 */
package com.zenmerel.sync;

import com.zenmerel.dcd.util.CheckBox;
import com.zenmerel.dcd.util.ComboBox;
import com.zenmerel.dcd.util.Widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 设置界面，编辑并保存<code>FeedCanvas</code>的设置
 */
public final class SettingsCanvas extends Canvas {

    /**
     * 主界面
     */
    private FeedCanvas feedCanvas;

    /**
     * 背景
     */
    private Image bgImage;
    /**
     * 标题
     */
    private Image titleImage;
    /**
     * 命令栏
     */
    private Image cmdImage;
    /**
     * 标题高度
     */
    private int titleHeight;

    /**
     * 连接方式下拉框(connectMode)
     */
    protected ComboBox connModeItem;
    /**
     * 开机时自动启动勾选框(autoStart)
     */
    protected CheckBox autoStartOption;
    /**
     * 滚动速度下拉框(scrollSpeed)
     */
    protected ComboBox scrollSpeedItem;
    /**
     * 待机屏幕显示勾选框(standbyOn)
     */
    protected CheckBox standbyOption;
    /**
     * 当前焦点控件索引
     */
    protected int selectedIndex = 0;

    /**
     * 控件数组，按焦点顺序排列
     */
    private Widget[] controls;
    /**
     * 连接方式标签纵坐标
     */
    private int connLabelY;
    /**
     * 滚动速度标签纵坐标
     */
    private int speedLabelY;

    /**
     * 构造函数
     *
     * @param feedCanvas 主界面
     */
    public SettingsCanvas(FeedCanvas feedCanvas) {
        super();
        setFullScreenMode(true);
        this.feedCanvas = feedCanvas;

        // The images ship with the application; ComboBox scales its arrow in its constructor.
        Image arrow = null;
        try {
            bgImage = Image.createImage("/bg.png");       // 背景
            titleImage = Image.createImage("/title.png");     // 标题
            titleHeight = titleImage.getHeight();
            cmdImage = Image.createImage("/cmd.png");     // 命令栏
            arrow = Image.createImage("/arrow.png");      // 箭头
        } catch (Exception e) {
            String message = "settings images error:" + e.toString();
        }

        int width = getWidth() - 20;
        connModeItem = new ComboBox(MenuStrings.connectModes, width, 20, arrow);
        autoStartOption = new CheckBox(MenuStrings.autoStartOptions[0], false);
        scrollSpeedItem = new ComboBox(MenuStrings.speedLevels, width, 20, arrow);
        standbyOption = new CheckBox(MenuStrings.standbyOptions[0], false);
        // The check boxes draw their labels on the dark background, so they use white text.
        autoStartOption.setColor(0xffffff);
        standbyOption.setColor(0xffffff);

        // 布局: label, combo box, check box, label, combo box, check box, from the title bar down.
        // Example: titleHeight 22 and fontHeight 15 give labels at 30 and 104, combo boxes at 47
        // and 121, and check boxes at 75 and 149.
        int y = titleHeight + 8;
        connLabelY = y;
        y += UiFonts.fontHeight + 2;
        connModeItem.setPosition(10, y);
        y += 20 + 8;
        autoStartOption.setPosition(10, y);
        y += UiFonts.fontHeight + 14;
        speedLabelY = y;
        y += UiFonts.fontHeight + 2;
        scrollSpeedItem.setPosition(10, y);
        y += 20 + 8;
        standbyOption.setPosition(10, y);

        controls = new Widget[] { connModeItem, autoStartOption, scrollSpeedItem, standbyOption };
        refreshSelection();
    }

    /**
     * 刷新焦点，焦点给selectedIndex指向的控件并关闭所有下拉框
     */
    protected final void refreshSelection() {
        // Every control is closed, not only the open one: ComboBox.close also moves its cursor
        // back to the committed choice, which setSelectedIndex leaves where it was.
        for (int i = 0; i < controls.length; i++) {
            controls[i].close();
            controls[i].setFocused(i == selectedIndex);
        }
    }

    /**
     * 画
     *
     * @param g 画笔
     */
    public final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();

        // 画背景
        g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // 画标题栏
        g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.setFont(UiFonts.mediumFont);
        g.drawString("设置", (titleImage.getWidth() - UiFonts.mediumFont.stringWidth("设置")) / 2, 2, Graphics.TOP | Graphics.LEFT);

        // 画标签
        g.setColor(0xffffff);
        g.drawString("连接方式:", 10, connLabelY, Graphics.TOP | Graphics.LEFT);
        g.drawString("滚动速度:", 10, speedLabelY, Graphics.TOP | Graphics.LEFT);

        // 画控件; an open combo box is drawn last so its list covers the controls below it.
        Widget open = null;
        for (int i = 0; i < controls.length; i++) {
            if (controls[i].isOpen()) {
                open = controls[i];
            } else {
                controls[i].paint(g);
            }
        }
        if (open != null) {
            open.paint(g);
        }

        // 画背景显示命令键
        g.drawImage(cmdImage, 0, height - 28, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.setFont(UiFonts.mediumFont);
        g.drawString("保存", 5, height - UiFonts.fontHeight - 5, Graphics.TOP | Graphics.LEFT);       // 左命令标签
        g.drawString("返回", width - (UiFonts.charWidth * 2) - 5, height - UiFonts.fontHeight - 5, Graphics.TOP | Graphics.LEFT);     // 右命令标签
    }

    /**
     * 按下按键
     *
     * @param keyCode 键码
     */
    public final void keyPressed(int keyCode) {
        Widget focusedControl = controls[selectedIndex];
        if (keyCode == -1 || keyCode == -2) {       // up, down
            // Only the focused control can be open, so an open list takes the key; otherwise
            // the focus moves and wraps around like FeedCanvas's menus.
            if (focusedControl.isOpen()) {
                focusedControl.handleKey(keyCode);
            } else {
                if (keyCode == -1) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = controls.length - 1;
                    }
                } else {
                    selectedIndex++;
                    if (selectedIndex >= controls.length) {
                        selectedIndex = 0;
                    }
                }
                refreshSelection();
            }
        } else if (keyCode == -5) {         // click/enter
            focusedControl.handleKey(keyCode);
        } else if (keyCode == -6) {         // left soft key: 保存
            // Only committed choices are saved; a cursor moved in a still-open list is ignored.
            feedCanvas.connectMode = connModeItem.getSelectedIndex();
            feedCanvas.autoStart = autoStartOption.isChecked();
            feedCanvas.scrollSpeed = scrollSpeedItem.getSelectedIndex();
            feedCanvas.standbyOn = standbyOption.isChecked();
            DataStore.saveSettings(feedCanvas.connectMode, feedCanvas.autoStart,
                    feedCanvas.scrollSpeed, feedCanvas.standbyOn);
            feedCanvas.midlet.showStandby(feedCanvas.standbyOn);
            feedCanvas.restoreScreen();
        } else if (keyCode == -7) {         // right soft key: 返回
            feedCanvas.restoreScreen();
        }
        repaint();
    }
}
