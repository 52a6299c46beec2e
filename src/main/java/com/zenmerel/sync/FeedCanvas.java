/*
 * Draws and drives the whole news feed UI as a full-screen MIDP Canvas that works as a small state
 * machine. State 1 lists the channels plus a trailing favorites slot, 2 lists one channel's
 * entries, 3 shows one entry, 4 shows help, 5 lists favorites and 6 shows one favorite. Key
 * presses go from keyPressed to soft-key, select and navigation handlers, which change labels,
 * indices and state (mostly through setState and the show methods); repaint then has paint draw
 * the current state. Channel and entry data come from DataStore, and read flags are written back
 * to it, while MessageSender queues URLs, SMS and MMS and its helper runs the background sync
 * thread. The drawing helpers share the drawY field as a running cursor, and moveDown reads the
 * value left by the last paint.
 */
package com.zenmerel.sync;

import com.zenmerel.dcd.element.Item;
import com.zenmerel.dcd.element.Note;
import com.zenmerel.dcd.element.Picture;
import com.zenmerel.dcd.element.Record;
import com.zenmerel.dcd.element.Summary;
import com.zenmerel.dcd.element.Tag;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 覆盖式<code>FeedCanvas</code>主类，管理UI界面
 */
public final class FeedCanvas extends Canvas implements CommandListener {

    /**
     * 屏幕宽度
     */
    public static int screenWidth;
    /**
     * 屏幕高度
     */
    public static int screenHeight;

    /**
     * 应用主类
     */
    protected DCDMIDlet midlet;

    /**
     * 背景
     */
    private static Image bgImage;
    /**
     * 标题
     */
    private static Image titleImage;
    /**
     * 菜单
     */
    private static Image menuImage;
    /**
     * 命令
     */
    private static Image cmdImage;
    /**
     * 条目
     */
    private static Image itemImage;
    /**
     * 左图
     */
    private static Image leftImage;
    /**
     * 右图
     */
    private static Image rightImage;
    /**
     * 收藏
     */
    private static Image favoriteImage;
    /**
     * 停靠图像
     */
    public static Image dcdImage;

    /**
     * 标题高度
     */
    private static int titleHeight;
    /**
     * 标题长度
     */
    private static int titleWidth;
    /**
     * 左图宽度
     */
    private static int leftImageWidth;
    /**
     * 停靠图像宽度
     */
    protected static int dcdImageWidth;
    /**
     * 停靠图像高度
     */
    protected static int dcdImageHeight;

    /**
     * 状态
     */
    protected int state;
    /**
     * 以前状态
     */
    protected int previousState;
    /**
     * 绘画纵坐标
     */
    private int drawY;
    /**
     * 滚动偏移量
     */
    private int scrollOffset;
    /**
     * 菜单索引
     */
    private int menuIndex;

    /**
     * 左软键标签
     */
    private String leftLabel;
    /**
     * 中间键标签
     */
    private String centerLabel;
    /**
     * 右软键标签
     */
    private String rightLabel;
    /**
     * 菜单项数组
     */
    protected String[] menuItems;
    /**
     * MIDP表格
     */
    private Form form;
    /**
     * 返回命令
     */
    private Command backCommand = new Command("返回", Command.BACK, 0);
    /**
     * 发送
     */
    private Command sendCommand = new Command("发送", Command.SCREEN, 0);

    /**
     * 连接方式
     */
    protected int connectMode = 2;
    /**
     * 滚动速度
     */
    protected int scrollSpeed = 1;
    /**
     * 开机时自动启动
     */
    protected boolean autoStart = true;
    /**
     * 待机屏幕显示
     */
    protected boolean standbyOn = true;
    /**
     * 是否需要加载
     */
    protected boolean needsReload = false;
    /**
     * 信息
     */
    private String statusMessage = null;
    /**
     * 操作
     */
    protected MessageSender actions = null;
    /**
     * 文本框
     */
    private TextField phoneField = null;
    /**
     * 标题
     */
    private StringItem titleItem = null;
    /**
     * 内容
     */
    private StringItem contentItem = null;
    /**
     * 图像
     */
    private ImageItem mmsImageItem = null;
    /**
     * 发送模式
     */
    private int sendMode;

    /**
     * 频道列表
     */
    protected Vector channels;
    /**
     * 频道数目
     */
    protected int channelCount;
    /**
     * 当前频道
     */
    protected Item currentChannel;
    /**
     * 项目列表
     */
    protected Vector entries;
    /**
     * 项目数目
     */
    protected int entryCount;
    /**
     * 当前项目
     */
    protected Record currentEntry;
    /**
     * 频道索引
     */
    protected int channelIndex;
    /**
     * 项目哈希表
     */
    protected Hashtable entriesByChannel;
    /**
     * 项目索引
     */
    protected int entryIndex;
    /**
     * 当前链接索引
     */
    protected int linkIndex;

    /**
     * 收藏频道
     */
    private Item favoriteChannel = null;
    /**
     * 收藏列表
     */
    private Vector favoriteList;
    /**
     * 当前收藏
     */
    protected Record currentFavorite;
    /**
     * 收藏索引
     */
    private int favoriteIndex;
    /**
     * 当前链接索引
     */
    protected int favoriteLinkIndex;
    /**
     * 收藏数目
     */
    private int favoriteCount;

    /**
     * 是否显示信息标志
     */
    private boolean showingMessage = false;
    /**
     * 警告
     */
    private Alert alert = null;
    /**
     * 命令
     */
    private Command alertBackCommand =
            new Command("返回",
            Command.OK,
            5);

    /**
     * 保存的项目
     */
    protected Record savedEntry = null;

    /**
     * 设置界面
     */
    private SettingsCanvas settingsScreen = null;

    /**
     * 构造函数
     *
     * @param midlet 应用主类
     * @param state 状态
     */
    public FeedCanvas(DCDMIDlet midlet, int state) {
        // Full-screen mode is switched on before getHeight and getWidth are read, so the static
        // screen sizes used by every drawing method cover the whole display, including the area
        // normally taken by system soft keys.
        super();
        setFullScreenMode(true);

        this.midlet = midlet;
        // 获得屏幕大小
        screenHeight = getHeight();
        screenWidth = getWidth();

        setCommandListener(this);

        // MessageSender must exist before the SIM check below, because that check writes
        // actions.helper.simSync; DataStore.settings is pointed at this canvas so DataStore can
        // reach it.
        actions = new MessageSender(this);
        DataStore.settings = this;

        String message = null;
        boolean same = false;
        // Stored data counts as belonging to this subscriber only when a SIM number was saved
        // earlier and the current number is either unreadable (null) or equal to it, ignoring
        // case; a first run with nothing saved always counts as a change.
        String oldSim = DataStore.loadSim();
        String newSim = System.getProperty("com.sonyericsson.sim.subscribernumber");
        if ((oldSim != null) && ((newSim == null) || newSim.equalsIgnoreCase(oldSim))) {
            same = true;
        }
        // On a change, the new number is saved when readable, every stored record is cleared and
        // the sync helper is told to force a full sync, so the lists start empty and are refilled
        // from the network.
        if (!same) {
            if (newSim != null) {
                DataStore.saveSim(newSim);
            }
            actions.helper.simSync = true; // 强制同步
            DataStore.clearAll(); // 清除所有记录
        } else {
            actions.helper.simSync = false; // 不强制同步
        }

        // loadImages must run before setState, since it builds favoriteChannel and loads the
        // channel data that showChannels reads when it sets favoriteChannel.entryCount.
        loadImages();

        // 菜单状态
        setState(state);

        // The sync helper's thread is started last, after channels and state exist; if starting it
        // throws, the UI keeps running without background sync and the error text is only kept in
        // a local.
        try {
            Thread sync = new Thread(actions.helper);
            sync.start();
        } catch (Exception e) {
            message = "sync exception" + e.toString();
        }
    }

    /**
     * 显示通知
     */
    protected final void showNotify() {
        // Runs each time the canvas becomes visible. A pending savedEntry takes priority: any open
        // menu is dropped and the entry is opened straight into detail state. Otherwise an open
        // menu is closed by re-entering the current state, which also resets that state's soft
        // labels and indices.
        if (savedEntry != null) {
            if (menuItems != null) {
                menuItems = null;
                menuIndex = 0;
            }
            openEntry(savedEntry);
        } else if (menuItems != null) {
            menuItems = null;
            menuIndex = 0;
            setState(state);
        }
        repaint();
    }

    /**
     * 隐藏通知
     */
    protected final void hideNotify() {
        // Clearing savedEntry when the canvas is hidden means a saved entry is opened only on the
        // next showNotify after it was set, not on every later return to the canvas.
        savedEntry = null;
    }

    /**
     * 画背景
     *
     * @param g 画笔
     */
    private static void drawBackground(Graphics g) {
        // Drawn first by paint so that all list, detail and bar graphics overlay it; a missing
        // background image is skipped and the rest still draws.
        if (bgImage != null) {
            g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 画标题栏
     *
     * @param g 画笔
     * @param title 标题
     */
    private void drawTitleBar(Graphics g, String title) {
        // The title is centred across titleWidth, the width of the title bar image, not the screen
        // width. Example: titleWidth 240 and a 60 px title give x = 90. A null title leaves just
        // the bar image.
        g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.setFont(UiFonts.mediumFont);
        if (title != null) {
            g.drawString(title, (titleWidth - measureTextWidth(title)) / 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        //  画左右图
        if (state == 2) {
            // The left and right arrow images at fixed x positions 40 and 186 appear only in the
            // entry list state, where the left and right keys switch between channels.
            g.drawImage(leftImage, 40, 5, Graphics.TOP | Graphics.LEFT);
            g.drawImage(rightImage, 186, 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 画频道列表
     *
     * @param g 画笔
     */
    private void drawChannelList(Graphics g) {
        // Draws one page of up to ten rows. The last row index, channelCount - 1, is the synthetic
        // favoriteChannel and not an element of channels. The selected row is drawn large (a 66 px
        // black band, a full-size icon and two text lines), the others as one line with a
        // character-sized icon. Row positions chain through drawY: each drawWrappedText call
        // leaves drawY one line below its text, and the row then adds 24 (selected) or 2.
        if (channels == null) {
            return;
        }
        drawY = titleHeight;
        // The top padding depends on the selection, not on the row: the whole page starts 2 px
        // below the title bar when the selected channel is the first on its page, and 8 px below
        // it otherwise.
        if (channelIndex % 10 == 0) {
            drawY += 2;
        } else {
            drawY += 8;
        }
        // With more than ten rows, start is the first index of the page holding channelIndex.
        // Example: channelCount 25 and channelIndex 13 give start 10 and stop 20; channelIndex 21
        // gives start 20, with stop capped at 25.
        int start = 0;
        int stop = channelCount;
        if (stop > 10) {
            start = channelIndex / 10 * 10;       // 显示频道标题时每页10条
            stop = start + 10;
            if (stop > channelCount) {
                stop = channelCount;
            }
        }
        Item channel = null;
        Image scaled = null;

        for (int i = start; i < stop; i++) {
            // channelCount is channels.size() + 1 (set in loadChannels), so the last index always
            // means the favorites slot, and channels.elementAt is never called with it.
            if (i == channelCount - 1) {
                if ((channelCount - 1) == channelIndex) {
                    g.setColor(0x000000);
                    g.fillRect(0, drawY, screenWidth, 66);
                    g.drawImage(itemImage, 0, drawY + 64, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xffffff);
                    g.setFont(UiFonts.mediumFont);

                    // An icon that already matches the dcd image size is drawn unchanged; any
                    // other size is scaled to it by ImageScaler on every paint. Exceptions are
                    // swallowed, so a bad image costs only the icon and the row's text still
                    // draws.
                    if (favoriteChannel.picture != null && favoriteChannel.picture.image != null) {
                        try {
                            if ((favoriteChannel.picture.image.getWidth() == dcdImageWidth) && (favoriteChannel.picture.image.getHeight() == dcdImageHeight)) {
                                g.drawImage(favoriteChannel.picture.image, 5, drawY + 8, Graphics.TOP | Graphics.LEFT);
                            } else {
                                scaled = ImageScaler.scale(favoriteChannel.picture.image, dcdImageWidth, dcdImageHeight, 0);
                                if (scaled != null) {
                                    g.drawImage(scaled, 5, drawY + 8, Graphics.TOP | Graphics.LEFT);     // 画项目图标
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (favoriteChannel.title != null && favoriteChannel.title.text != null) {
                        // For the favorites slot the bracket shows entryCount, which showChannels
                        // sets to the number of stored favorites.
                        drawWrappedText(g, favoriteChannel.title.text + "(" + favoriteChannel.entryCount + ")", dcdImageWidth + 10, drawY + 8, false);
                    }
                    if (favoriteChannel.summary != null) {
                        // drawWrappedText has already moved drawY to the line after the name, so
                        // the summary drawn at drawY + 8 lands below the name rather than over it.
                        drawWrappedText(g, favoriteChannel.summary.text, dcdImageWidth + 10, drawY + 8, false);
                    }
                    drawY += 24;
                } else {
                    g.setColor(0xffffff);
                    g.setFont(UiFonts.mediumFont);
                    if (favoriteChannel.picture != null && favoriteChannel.picture.image != null) {
                        try {
                            // Unselected rows scale the icon to UiFonts.charWidth by
                            // UiFonts.fontHeight so that it fits a single text line.
                            scaled = ImageScaler.scale(favoriteChannel.picture.image, UiFonts.charWidth, UiFonts.fontHeight, 0);
                            if (scaled != null) {
                                g.drawImage(scaled, 5, drawY, Graphics.TOP | Graphics.LEFT);    // 画项目图标
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (favoriteChannel.title != null && favoriteChannel.title.text != null) {
                        drawWrappedText(g, favoriteChannel.title.text + "(" + favoriteChannel.entryCount + ")", UiFonts.charWidth + 10, drawY, false);
                    }
                    drawY += 2;
                }
            } else {
                channel = (Item) channels.elementAt(i);
                if (i == channelIndex) {
                    // 画频道标签
                    g.setColor(0x000000);
                    g.fillRect(0, drawY, screenWidth, 66);
                    g.drawImage(itemImage, 0, drawY + 64, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xffffff);
                    g.setFont(UiFonts.mediumFont);

                    // 如果尺寸与停靠图像相同，不用缩放直接显示
                    if (channel.picture != null && channel.picture.image != null) {
                        try {
                            if ((channel.picture.image.getWidth() == dcdImageWidth) && (channel.picture.image.getHeight() == dcdImageHeight)) {
                                g.drawImage(channel.picture.image, 5, drawY + 8, Graphics.TOP | Graphics.LEFT);
                            } else {
                                scaled = ImageScaler.scale(channel.picture.image, dcdImageWidth, dcdImageHeight, 0);
                                if (scaled != null) {
                                    g.drawImage(scaled, 5, drawY + 8, Graphics.TOP | Graphics.LEFT);     // 画项目图标
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (channel.title != null && channel.title.text != null) {
                        // The bracket is "(unreadCount/entryCount)": entryCount is the number of
                        // stored entries and unreadCount the unread ones, both computed in
                        // loadChannels, with unreadCount lowered as entries are opened. Example: 5
                        // entries with 2 already read show "(3/5)".
                        drawWrappedText(g, channel.title.text + "(" + channel.unreadCount + "/" + channel.entryCount + ")", dcdImageWidth + 10, drawY + 8, false);
                    }
                    // The summary line appears only on the selected row; unselected rows show the
                    // name alone.
                    if (channel.summary != null && channel.summary.text != null) {
                        drawWrappedText(g, channel.summary.text, dcdImageWidth + 10, drawY + 8, false);
                    }
                    drawY += 24;
                } else {
                    g.setColor(0xffffff);
                    g.setFont(UiFonts.mediumFont);
                    if (channel.picture != null && channel.picture.image != null) {
                        try {
                            scaled = ImageScaler.scale(channel.picture.image, UiFonts.charWidth, UiFonts.fontHeight, 0);
                            if (scaled != null) {
                                g.drawImage(scaled, 5, drawY, Graphics.TOP | Graphics.LEFT);    // 画项目图标
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (channel.title != null && channel.title.text != null) {
                        drawWrappedText(g, channel.title.text + "(" + channel.unreadCount + "/" + channel.entryCount + ")", UiFonts.charWidth + 10, drawY, false);
                    }
                    drawY += 2;
                }
            }
        }
    }

    /**
     * 画项目列表
     *
     * @param g 画笔
     */
    private void drawEntryList(Graphics g) {
        // Uses the same paging and row layout as the channel list, over entries and entryCount.
        // Text colour shows read state: an entry whose read flag is set (it has been opened)
        // is white, an unread one is 0x41c5f0. Null elements are skipped without moving drawY.
        if (entries == null) {
            return;
        }
        drawY = titleHeight;
        if (entryIndex % 10 == 0) {
            drawY += 2;
        } else {
            drawY += 8;
        }
        int start = 0;
        int stop = entryCount;
        if (stop > 10) {
            // Example: 30 entries with entryIndex 27 give start 20 and stop 30, so the third page
            // is shown.
            start = entryIndex / 10 * 10;     // 每页10条
            stop = start + 10;
            if (stop > entryCount) {
                stop = entryCount;
            }
        }
        Image scaled = null;
        Record entry = null;

        for (int i = start; i < stop; i++) {
            entry = (Record) entries.elementAt(i);
            if (entry != null) {
                if (i == entryIndex) {
                    // 画项目
                    g.setColor(0x000000);
                    g.fillRect(0, drawY, screenWidth, 66);
                    g.drawImage(itemImage, 0, drawY + 64, Graphics.TOP | Graphics.LEFT);
                    if (entry.read) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0x41c5f0);
                    }
                    g.setFont(UiFonts.mediumFont);
                    // 如果尺寸与停靠图像相同，不用缩放直接显示
                    if (entry.picture != null && entry.picture.image != null) {
                        try {
                            if ((entry.picture.image.getWidth() == dcdImageWidth) && (entry.picture.image.getHeight() == dcdImageHeight)) {
                                g.drawImage(entry.picture.image, 5, drawY + 8, Graphics.TOP | Graphics.LEFT);
                            } else {
                                scaled = ImageScaler.scale(entry.picture.image, dcdImageWidth, dcdImageHeight, 0);
                                if (scaled != null) {
                                    g.drawImage(scaled, 5, drawY + 8, Graphics.TOP | Graphics.LEFT);    // 画项目图标
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (entry.title != null && entry.title.text != null) {
                        drawWrappedText(g, entry.title.text, dcdImageWidth + 10, drawY + 8, false);
                    }
                    if (entry.subtitle != null && entry.subtitle.text != null) {
                        drawWrappedText(g, entry.subtitle.text, dcdImageWidth + 10, drawY + 8, false);
                    }
                    // The extra 24 px, added after the subtitle has already moved drawY, leaves
                    // room for the tall selected band before the next row.
                    drawY += 24;
                } else {
                    if (entry.read) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0x41c5f0);
                    }
                    g.setFont(UiFonts.mediumFont);
                    if (entry.picture != null && entry.picture.image != null) {
                        try {
                            scaled = ImageScaler.scale(entry.picture.image, UiFonts.charWidth, UiFonts.fontHeight, 0);
                            if (scaled != null) {
                                g.drawImage(scaled, 5, drawY, Graphics.TOP | Graphics.LEFT);    // 画项目图标
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (entry.title != null && entry.title.text != null) {
                        drawWrappedText(g, entry.title.text, UiFonts.charWidth + 10, drawY, false);
                    }
                    drawY += 2;
                }
            }
        }
    }

    /**
     * 画项目详细资料
     *
     * @param g 画笔
     */
    private void drawEntryDetail(Graphics g) {
        // scrollOffset is zero or negative (moveDown lowers it, moveUp raises it only while
        // negative), so it shifts the whole detail upward. The text helpers lay out but do not draw
        // lines above the title bar, and paint draws the title bar afterwards to cover the rest.
        if (currentEntry == null) {
            return;
        }
        int xPos = 0;
        // The left and right arrow images are drawn at fixed positions below the title bar,
        // unaffected by scrolling.
        g.drawImage(leftImage, xPos, titleHeight, Graphics.TOP | Graphics.LEFT);
        drawY = titleHeight;
        drawY += scrollOffset;       // 增加处理滚动偏移量

        // 画项目标题
        if (currentEntry.title != null && currentEntry.title.text != null && currentEntry.title.text.length() > 0) {
            g.setColor(0x41c5f0);
            g.setFont(UiFonts.mediumFont);
            // The title is centred but clamped to start no further left than leftImageWidth, so it
            // never runs under the left arrow. Example: screenWidth 240 and a 300 px title give
            // -30, clamped to leftImageWidth.
            xPos = (screenWidth - measureTextWidth(currentEntry.title.text)) / 2;
            if (xPos < leftImageWidth) {
                xPos = leftImageWidth;
            }
            drawTextLine(g, currentEntry.title.text, xPos, drawY, true);       // 画一行
        }
        g.drawImage(rightImage, screenWidth - leftImageWidth, titleHeight, Graphics.TOP | Graphics.LEFT);       // 画右图
        drawY += UiFonts.fontHeight;

        // 画图
        if (currentEntry.entryType != null && (currentEntry.entryType.equalsIgnoreCase("etti") || currentEntry.entryType.equalsIgnoreCase("etio")) && currentEntry.picture != null && currentEntry.picture.image != null && !currentEntry.picture.isDefault) {
            try {
                // center the image
                g.drawImage(currentEntry.picture.image, (screenWidth - currentEntry.picture.image.getWidth()) / 2, drawY, Graphics.TOP | Graphics.LEFT);
                drawY += currentEntry.picture.image.getHeight() + UiFonts.fontHeight;
            } catch (Exception e) {
            }
        }

        // The subtitle is shown only for entryType "etti" or "etto". It wraps across the full width
        // from x = 8, and newline characters in it start new lines.
        if (currentEntry.entryType != null && (currentEntry.entryType.equalsIgnoreCase("etti") || currentEntry.entryType.equalsIgnoreCase("etto")) && currentEntry.subtitle != null && currentEntry.subtitle.text != null && currentEntry.subtitle.text.length() > 0) {
            // 画项目子标题
            g.setColor(0xffffff);
            g.setFont(UiFonts.mediumFont);
            drawWrappedText(g, currentEntry.subtitle.text, 8, drawY, true);
        }
        // 画链接
        if (currentEntry.links != null && currentEntry.links.size() > 1) {
            g.setFont(UiFonts.underlinedFont);
            drawY += UiFonts.fontHeight;
            Tag link = null;
            for (int i = 0; i < currentEntry.links.size(); i++) {
                if (i == linkIndex) {         // 画当前链接
                    g.setColor(0xfedd6a);
                } else {
                    g.setColor(0xffffff);
                }
                link = (Tag) currentEntry.links.elementAt(i);
                if (link != null && link.url != null && !link.url.equals("") && link.label != null && !link.label.equals("")) {
                    drawWrappedText(g, link.label, 8, drawY, true);
                }
            }
        }
    }

    /**
     * 画收藏列表
     *
     * @param g 画笔
     */
    private void drawFavoriteList(Graphics g) {
        // Mirrors drawEntryList over favoriteList, paged by favoriteCount and favoriteIndex as set
        // up by showFavorites. All rows are white, because favorites have no read state.
        if (favoriteList == null) {
            return;
        }
        drawY = titleHeight;
        if (favoriteIndex % 10 == 0) {
            drawY += 2;
        } else {
            drawY += 8;
        }
        int start = 0;
        int stop = favoriteCount;
        if (stop > 10) {
            start = favoriteIndex / 10 * 10;       // 每页10个
            stop = start + 10;
            if (stop > favoriteCount) {
                stop = favoriteCount;
            }
        }
        Image scaled = null;
        Record favorite = null;
        for (int i = start; i < stop; i++) {
            favorite = (Record) favoriteList.elementAt(i);
            if (favorite != null) {
                if (i == favoriteIndex) {
                    // 画收藏
                    g.setColor(0x000000);
                    // The selected favorite gets the same 66 px band and full-size icon as a
                    // selected entry, with title and subtitle stacked through drawY.
                    g.fillRect(0, drawY, screenWidth, 66);
                    g.drawImage(itemImage, 0, drawY + 64, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xffffff);
                    g.setFont(UiFonts.mediumFont);

                    // 如果尺寸与停靠图像相同，不用缩放直接显示
                    if (favorite.picture != null && favorite.picture.image != null) {
                        try {
                            if ((favorite.picture.image.getWidth() == dcdImageWidth) && (favorite.picture.image.getHeight() == dcdImageHeight)) {
                                g.drawImage(favorite.picture.image, 5, drawY + 8, Graphics.TOP | Graphics.LEFT);
                            } else {
                                scaled = ImageScaler.scale(favorite.picture.image, dcdImageWidth, dcdImageHeight, 0);
                                if (scaled != null) {
                                    g.drawImage(scaled, 5, drawY + 8, Graphics.TOP | Graphics.LEFT);    // 画项目图像
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    // 画项目标题
                    if (favorite.title != null && favorite.title.text != null) {
                        drawWrappedText(g, favorite.title.text, dcdImageWidth + 10, drawY + 8, false);
                    }
                    if (favorite.subtitle != null && favorite.subtitle.text != null) {
                        drawWrappedText(g, favorite.subtitle.text, dcdImageWidth + 10, drawY + 8, false);
                    }
                    drawY += 24;
                } else {
                    g.setColor(0xffffff);
                    g.setFont(UiFonts.mediumFont);
                    // 画项目图标
                    if (favorite.picture != null && favorite.picture.image != null) {
                        try {
                            scaled = ImageScaler.scale(favorite.picture.image, UiFonts.charWidth, UiFonts.fontHeight, 0);
                            if (scaled != null) {
                                g.drawImage(scaled, 5, drawY, Graphics.TOP | Graphics.LEFT);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // 画项目标题
                    if (favorite.title != null && favorite.title.text != null) {
                        drawWrappedText(g, favorite.title.text, UiFonts.charWidth + 10, drawY, false);
                    }
                    drawY += 2;
                }
            }
        }
    }

    /**
     * 画收藏详细资料
     *
     * @param g 画笔
     */
    private void drawFavoriteDetail(Graphics g) {
        // Mirrors drawEntryDetail for currentFavorite: same entryType rules for picture and
        // subtitle, the same scroll handling, and the link highlight following favoriteLinkIndex.
        if (currentFavorite == null) {
            return;
        }
        int xPos = 0;
        g.drawImage(leftImage, xPos, titleHeight, Graphics.TOP | Graphics.LEFT);      // 画左图
        drawY = titleHeight;
        drawY += scrollOffset;  // 处理滚动偏移量

        // 画项目标题
        if (currentFavorite.title != null && currentFavorite.title.text != null && currentFavorite.title.text.length() > 0) {
            g.setColor(0x41c5f0);
            g.setFont(UiFonts.mediumFont);
            xPos = (screenWidth - measureTextWidth(currentFavorite.title.text)) / 2;        // 居中项目标题
            if (xPos < leftImageWidth) {
                xPos = leftImageWidth;
            }
            drawTextLine(g, currentFavorite.title.text, xPos, drawY, true);
        }
        g.drawImage(rightImage, (screenWidth - leftImageWidth), titleHeight, Graphics.TOP | Graphics.LEFT);      // 画右图
        drawY += UiFonts.fontHeight;

        // 画项目图像
        if (currentFavorite.entryType != null && (currentFavorite.entryType.equalsIgnoreCase("etti") || currentFavorite.entryType.equalsIgnoreCase("etio")) && currentFavorite.picture != null && currentFavorite.picture.image != null && !currentFavorite.picture.isDefault) {
            try {
                g.drawImage(currentFavorite.picture.image, (screenWidth - currentFavorite.picture.image.getWidth()) / 2, drawY, Graphics.TOP | Graphics.LEFT);  // 居中图像
                drawY += currentFavorite.picture.image.getHeight() + UiFonts.fontHeight;
            } catch (Exception e) {
            }
        }
        // 画项目子标题
        if (currentFavorite.entryType != null && (currentFavorite.entryType.equalsIgnoreCase("etti") || currentFavorite.entryType.equalsIgnoreCase("etto")) && currentFavorite.subtitle != null && currentFavorite.subtitle.text != null && currentFavorite.subtitle.text.length() > 0) {
            g.setColor(0xffffff);
            g.setFont(UiFonts.mediumFont);
            drawWrappedText(g, currentFavorite.subtitle.text, 8, drawY, true);   // 左对齐
        }
        // 项目链接
        if (currentFavorite.links != null && currentFavorite.links.size() > 1) {
            g.setFont(UiFonts.underlinedFont);
            drawY += UiFonts.fontHeight;
            Tag link = null;
            for (int i = 0; i < currentFavorite.links.size(); i++) {
                if (i == favoriteLinkIndex) {
                    g.setColor(0xfedd6a);
                } else {
                    g.setColor(0xffffff);
                }
                link = (Tag) currentFavorite.links.elementAt(i);
                if (link != null && link.url != null && !link.url.equals("") && link.label != null && !link.label.equals("")) {
                    drawWrappedText(g, link.label, 8, drawY, true);
                }
            }
        }
    }

    /**
     * 画命令栏
     *
     * @param g 画笔
     */
    private void drawFooter(Graphics g) {
        // Draws the open menu (or a status message in its place) just above the 28 px command bar,
        // then the bar itself with the three soft-key labels. It runs after the content so the
        // menu overlays the list.
        g.setFont(UiFonts.mediumFont);
        if (menuItems != null) {
            // 画半透明菜单背景
            int menuHeight = UiFonts.fontHeight * (menuItems.length + 1);
            drawY = screenHeight - menuHeight - 28;
            g.setColor(0xaa202020);
            g.fillRect(0, drawY, screenWidth, menuHeight);
            g.setColor(0xaa909090);
            g.drawLine(0, drawY, screenWidth, drawY);

            // While showingMessage is set, statusMessage replaces the items, centred in the box. A
            // null message, as set for unmatched menu labels, leaves the box empty.
            if (showingMessage && statusMessage != null) {
                // 画菜单信息
                g.setColor(0xffffff);
                g.drawString(statusMessage, (screenWidth - UiFonts.mediumFont.stringWidth(statusMessage)) / 2, drawY + (menuHeight / 2), Graphics.TOP | Graphics.LEFT);
            } else {
                // 画菜单项
                int currentY = 0;
                for (int i = 0; i < menuItems.length; i++) {
                    currentY = drawY;
                    // The highlight image is placed at the row's top, lifted 2 px for every row
                    // but the first. The first row's text is then pushed down 2 px, and each row
                    // after that is fontHeight + 2 below the one before.
                    if (i == menuIndex) {
                        if (i > 0) {
                            currentY -= 2;
                        }
                        g.drawImage(menuImage, (screenWidth - menuImage.getWidth()) / 2, currentY, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0x41c5f0);
                    }
                    // 第一项下移2像素
                    if (i == 0) {
                        drawY += 2;
                    }
                    g.drawString(menuItems[i], 10, drawY, Graphics.TOP | Graphics.LEFT);
                    drawY += UiFonts.fontHeight + 2;
                }
            }
        }
        // 画背景显示命令键
        g.drawImage(cmdImage, 0, screenHeight - 28, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        if (leftLabel != null) {
            g.drawString(leftLabel, 5, screenHeight - UiFonts.fontHeight - 5, Graphics.TOP | Graphics.LEFT);        // 左命令标签
        }
        if (centerLabel != null) {
            g.drawString(centerLabel, (screenWidth / 2) - UiFonts.charWidth, screenHeight - UiFonts.fontHeight - 5, Graphics.TOP | Graphics.LEFT);   // 中间命令标签
        }
        if (rightLabel != null) {
            g.drawString(rightLabel, screenWidth - (UiFonts.charWidth * 2) - 5, screenHeight - UiFonts.fontHeight - 5, Graphics.TOP | Graphics.LEFT); // 右命令标签
        }
    }

    /**
     * 画多行文本
     *
     * @param g 画笔
     * @param text 文本
     * @param x 横坐标
     * @param y 纵坐标
     * @param left 是否自动换行；否则超出时画省略号
     */
    private void drawWrappedText(Graphics g, String text, int x, int y, boolean left) {
        // With left true, text wraps at screenWidth - 8 and at newline characters; with left
        // false, it stays on one line and is cut off with "...". The result is returned through
        // drawY: on return it is one line below the last line laid out, which lets callers chain
        // blocks. Characters are measured with UiFonts.mediumFont whatever font is set on g.
        if (g.getFont() == null) {
            g.setFont(UiFonts.mediumFont);
        }
        drawY = y;
        int drawX = x;
        for (int i = 0; i < text.length(); i++) {
            // Every character is laid out, so drawX and drawY advance and wrap alike everywhere,
            // but it is drawn only while drawY lies between the bottom of the title bar and the top
            // of the command bar (inTextBand).
            int charWidth = UiFonts.mediumFont.charWidth(text.charAt(i));
            // In single-line mode (left false) this branch is always taken, and the inner test
            // stops once the next character would come within one UiFonts.charWidth of the
            // right margin. Example: screenWidth 240 and charWidth 16 stop at drawX + width >
            // 216; "..." is drawn only if more characters remain.
            if ((drawX + charWidth <= screenWidth - 8 && text.charAt(i) != 0x0a) || !left) {
                if (drawX + charWidth > screenWidth - 8 - UiFonts.charWidth && !left) {
                    // 当我们接近右边界时，绘制省略号
                    if (i < text.length() - 1 && inTextBand()) {
                        g.drawString("...", drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                if (inTextBand()) {
                    g.drawChar(text.charAt(i), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // 超过右边界或遇到换行符时换行
                drawX = x;     // 回车
                drawY += UiFonts.fontHeight;
                if (text.charAt(i) == 0x0a) {
                    drawX -= charWidth;
                } else if (inTextBand()) {
                    g.drawChar(text.charAt(i), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }     // 回车后不画
            }
            drawX += charWidth;
        }

        // This final line step leaves drawY below the text, so the next block or row begins
        // underneath it.
        drawY += UiFonts.fontHeight;
    }

    /**
     * 当前行是否在标题栏与命令栏之间
     *
     * @return drawY 在可见区域内时为 true
     */
    private boolean inTextBand() {
        return drawY >= titleHeight && drawY <= screenHeight - 28;
    }

    /**
     * 画一行文本
     *
     * @param g 画笔
     * @param text 文本
     * @param x 横坐标
     * @param y 纵坐标
     * @param left 是否自动换行；否则超出时画省略号
     */
    private void drawTextLine(Graphics g, String text, int x, int y, boolean left) {
        // Works like drawWrappedText, but the right margin is screenWidth - leftImageWidth, which
        // keeps text clear of the right arrow image drawn at that x. There is no newline handling.
        // In wrap mode the overflowing character is drawn at the start of the next line, and the
        // result is again returned through drawY.
        if (g.getFont() == null) {
            g.setFont(UiFonts.mediumFont);
        }
        drawY = y;
        int drawX = x;
        for (int i = 0; i < text.length(); i++) {
            int charWidth = UiFonts.mediumFont.charWidth(text.charAt(i));
            // Example: screenWidth 240 and leftImageWidth 20 wrap once a character would pass
            // x = 220.
            if (drawX + charWidth > screenWidth - leftImageWidth && left) {     // reach right boundary
                // wrap to next line
                drawX = x;
                drawY += UiFonts.fontHeight;
            } else {
                if (drawX + charWidth > (screenWidth - leftImageWidth - UiFonts.charWidth) && !left) {    // reach right boundary
                    if (i < text.length() - 1 && inTextBand()) {
                        g.drawString("...", drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
            }
            if (inTextBand()) {
                g.drawChar(text.charAt(i), drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            drawX += charWidth;
        }
        drawY += UiFonts.fontHeight;
    }

    /**
     * 画
     *
     * @param g 画笔
     */
    public final void paint(Graphics g) {
        // 画背景
        drawBackground(g);
        // In each state the content is drawn before drawTitleBar, so the title bar covers anything
        // scrolled up under it, and drawFooter comes last so an open menu overlays the content.
        // States 2 and 3 read currentChannel.title.text, which must be set (by selectItem,
        // previousItem, nextItem or openEntry) before these states are entered.
        switch (state) {
            case 1:
                // 画频道列表
                drawChannelList(g);
                drawTitleBar(g, "快讯");
                drawFooter(g);
                break;
            case 2:
                // 画项目列表
                drawEntryList(g);
                drawTitleBar(g, currentChannel.title.text);
                drawFooter(g);
                break;
            case 3:
                // 画项目详细资料
                drawEntryDetail(g);
                drawTitleBar(g, currentChannel.title.text);
                drawFooter(g);
                break;
            case 4:
                // 画帮助界面
                drawY = titleHeight + UiFonts.fontHeight;
                drawY += scrollOffset;  // 增加滚动偏移量
                g.setColor(0xffffff);
                g.setFont(UiFonts.mediumFont);
                for (int i = 0; i < MenuStrings.serviceDescription.length; i++) {
                    drawWrappedText(g, MenuStrings.serviceDescription[i], 8, drawY, true);
                }
                drawTitleBar(g, "帮助");
                // 画背景显示命令键
                g.drawImage(cmdImage, 0, screenHeight - 28, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawString("返回", screenWidth - (UiFonts.charWidth * 2) - 5, screenHeight - UiFonts.fontHeight - 5, Graphics.TOP | Graphics.LEFT);      // 右命令标签
                break;
            case 5:
                // 画收藏列表
                drawFavoriteList(g);
                drawTitleBar(g, "快讯收藏");
                drawFooter(g);
                break;
            case 6:
                // Draw favorite detail screen
                if (favoriteList != null) {
                    drawFavoriteDetail(g);
                    drawTitleBar(g, "快讯收藏");
                    drawFooter(g);
                }
                break;
        }
    }

    /**
     * 按下按键
     *
     * @param keyCode 键码
     */
    public final void keyPressed(int keyCode) {
        // Negative codes are the device's soft and navigation keys, and the keypad digits 5, 2, 8,
        // 4 and 6 mirror the joystick. Every key press ends in repaint, handled or not.
        if (keyCode == -6) {           // left soft key
            softKeyLeft();
        } else if (keyCode == -7) {    // right soft key
            softKeyRight();
        } else if (keyCode == -5 || keyCode == KEY_NUM5) {    // click/enter
            selectItem();
        } else if (keyCode == -1 || keyCode == KEY_NUM2) {    // up
            moveUp();
        } else if (keyCode == -2 || keyCode == KEY_NUM8) {    // down
            moveDown();
        } else if (keyCode == -3 || keyCode == KEY_NUM4) {    // left
            previousItem();
        } else if (keyCode == -4 || keyCode == KEY_NUM6) {    // right
            nextItem();
        }
        repaint();
    }

    /**
     * 软件右键
     */
    private void softKeyRight() {
        // The action is chosen by comparing label text, so the strings must match exactly those
        // set by setState, setSoftKeys and the show methods.
        if (rightLabel == null) {
            return;
        }
        if (rightLabel.equals("返回")) {
            // Steps back one level: from the entry list to channels, or from detail to the entry
            // list. setState re-runs the show method, so for example returning to state 2 resets
            // entryIndex to 0. "返回" in states 4–6 falls through to the switch below.
            if (state == 2 || state == 3) {
                setState(state - 1);     // 回退一级
                return;
            }
        } else if (rightLabel.equals("隐藏")) {
            // 隐藏主界面
            midlet.display.setCurrent(this);
            midlet.display.setCurrent(null);
            return;
        }
        // 清除信息显示
        showingMessage = false;
        // handle options by screen type
        switch (state) {
            case 1:         // 首页
                if (rightLabel.equals("关闭")) {
                    menuItems = null;
                    menuIndex = 0;
                    rightLabel = "隐藏";
                    centerLabel = "选择";
                    leftLabel = "菜单";
                    return;     // 隐藏菜单
                } else if (rightLabel.equals("清空")) {
                    // If clearing the favorites fails, nothing changes. On success, re-entering
                    // state 1 refreshes favoriteChannel.entryCount, so the favorites row shows the new
                    // count.
                    boolean cleared = DataStore.clearFavorites();
                    if (!cleared) {
                        return;
                    }
                    setState(1);     // 刷新收藏
                    return;
                }
                break;
            case 2:          // 项目列表
                if (rightLabel.equals("关闭")) {
                    menuItems = null;
                    menuIndex = 0;
                    leftLabel = "菜单";
                    centerLabel = "选择";
                    rightLabel = "返回";
                    return;     // hide main menu
                }
                break;
            case 3:     // 项目详细资料
                if (rightLabel.equals("关闭")) {
                    menuItems = null;
                    menuIndex = 0;
                    leftLabel = "选项";
                    centerLabel = null;
                    if (currentEntry.links != null && currentEntry.links.size() > 0) {
                        centerLabel = "更多";
                    }
                    rightLabel = "返回";
                    return;     // hide main menu
                }
                break;
            case 4:             // 关闭帮助
                // Help returns to the state saved by executeMenuItem before it set state 4.
                setState(previousState);
                break;
            case 5:        // 快讯收藏
                setState(1);
                return;
            case 6:  // 返回快讯收藏
                setState(5);
                return;
        }
    }

    /**
     * 软件左键
     */
    private void softKeyLeft() {
        // In states 1–3 this opens a menu by pointing menuItems at one of the MenuStrings arrays.
        // While menuItems is non-null, up and down move menuIndex, select runs executeMenuItem,
        // and the right key labelled "关闭" closes the menu again.
        if (leftLabel == null) {
            return;
        }
        // 清除信息显示
        showingMessage = false;
        // handle options by screen type
        switch (state) {
            case 1:         // 主菜单
                if (leftLabel.equals("菜单")) {
                    menuItems = MenuStrings.channelMenuItems;
                    leftLabel = null;
                    centerLabel = "选择";
                    rightLabel = "关闭";
                    return;     // 显示菜单
                }
                break;
            case 2:          // 项目列表
                if (leftLabel.equals("菜单")) {
                    menuItems = MenuStrings.entryMenuItems;
                    leftLabel = null;
                    centerLabel = "选择";
                    rightLabel = "关闭";
                    return;     // 显示菜单
                }
                break;
            case 3:     // 项目快讯菜单
                if (leftLabel.equals("选项")) {
                    menuItems = MenuStrings.contextMenuItems;
                    leftLabel = null;
                    centerLabel = "选择";
                    rightLabel = "关闭";
                    return;     // 显示上下文内容菜单
                }
                break;
            case 5:        // 快讯收藏
                if (leftLabel.equals("删除")) {
                    // 删除当前收藏项目
                    if (favoriteList != null) {
                        // Deletes the highlighted favorite, passing its recordId to DataStore
                        // as the key. setState(5) then reloads the list and puts favoriteIndex
                        // back at 0.
                        boolean deleted = DataStore.deleteFavorite(((Record) favoriteList.elementAt(favoriteIndex)).recordId);
                        if (!deleted) {
                            // failed to delete; return
                            return;
                        }
                        setState(5);        // 刷新收藏
                    }
                }
                break;
        }
    }

    /**
     * 中间键
     */
    private void selectItem() {
        // Cases are checked in order: an open menu with a centre label runs the chosen item; an
        // open menu with no centre label (a status message) is closed like the right key; "更多"
        // opens the highlighted link; anything else drills down according to state.
        if (menuItems != null && centerLabel != null) {
            executeMenuItem();
        } else if (menuItems != null && centerLabel == null && rightLabel != null && rightLabel.equals("关闭")) {
            softKeyRight();
        } else if (centerLabel != null && centerLabel.equals("更多")) {
            // 打开活动条目中的选定链接
            if (state == 3 && currentEntry != null && currentEntry.links != null && currentEntry.links.size() > 0 && linkIndex >= 0 && linkIndex <= currentEntry.links.size() - 1) {
                try {
                    Tag link = (Tag) currentEntry.links.elementAt(linkIndex);
                    if (link != null && link.url != null && !link.url.equals("")) {
                        actions.queueUrl(link.url);
                    }
                } catch (Exception e) {
                    String message = "entry link error:" + e.toString();
                }
            } else if (state == 6 && currentFavorite != null && currentFavorite.links != null && currentFavorite.links.size() > 0 && favoriteLinkIndex >= 0 && favoriteLinkIndex <= currentFavorite.links.size() - 1) {
                // 打开收藏条目中的选定链接
                try {
                    Tag link = (Tag) currentFavorite.links.elementAt(favoriteLinkIndex);
                    if (link != null && link.url != null && !link.url.equals("")) {
                        actions.queueUrl(link.url);
                    }
                } catch (Exception e) {
                    String message = "favorite link error:" + e.toString();
                }
            }
        } else {
            if (state == 3) {
                // In detail state with no links, select scrolls back to the top and re-runs
                // showEntryDetail.
                scrollOffset = 0;   // 滚动到页面顶部
                setState(3);
            } else if (state == 1) {   // 选择频道
                // The last channel row is the favorites slot, which is not in channels, so it
                // opens the favorites list instead.
                if (channelIndex == channelCount - 1) {
                    // 最后一项是快讯收藏
                    setState(5);
                    return;
                }
                currentChannel = null;
                currentChannel = (Item) this.channels.elementAt(channelIndex);     // 查找频道下的项目
                entries = null;
                // Entry lists are keyed by the channel's meta.id, as built by
                // DataStore.loadEntries, while the on-screen name comes from title.text.
                entries = (Vector) entriesByChannel.get(currentChannel.meta.id);
                entryCount = entries == null ? 0 : entries.size();
                setState(2);
            } else if (state == 2 && entries != null) {    // 选定的项目
                currentEntry = null;
                currentEntry = (Record) entries.elementAt(entryIndex);
                setState(3);
            } else if (state == 5) {  // 选定项目收藏
                // With no favorites, select leaves the list screen unchanged.
                if (favoriteList == null || favoriteList.size() == 0) {
                    return;    // nothing to display
                }
                currentFavorite = null;
                currentFavorite = (Record) favoriteList.elementAt(favoriteIndex);
                setState(6);
            }
        }
    }

    /**
     * 执行菜单项
     */
    private void executeMenuItem() {
        // The chosen action is found by comparing the menu label with fixed strings, so the
        // MenuStrings arrays must use exactly these texts. Actions that keep the menu box open
        // switch it to status mode (showingMessage true, only "关闭" on the right), which
        // softKeyRight or selectItem later close.
        String selected = menuItems[menuIndex];
        if (selected.equals("刷新")) {
            // Refresh starts a sync through startRefreshTimer, which also schedules the status box
            // to close after 10 seconds if the user has not closed it first.
            startRefreshTimer();
            showingMessage = true;
            leftLabel = null;
            centerLabel = null;
            rightLabel = "关闭";
            statusMessage = "正在更新内容,请稍候...";
        } else if (selected.equals("隐藏")) {
            // 隐藏主菜单项，隐藏主界面
            menuItems = null;
            menuIndex = 0;
            // setSoftKeys restores the labels for states 1–3 only, and setCurrent(null) then sends
            // the application to the background.
            setSoftKeys(state);
            midlet.display.setCurrent(null);
        } else if (selected.equals("关闭快讯")) {
            // 关闭快讯
            midlet.exitApp();
        } else if (selected.equals("设置")) {
            // 显示设置界面
            menuItems = null;
            menuIndex = 0;
            setSoftKeys(state);
            showSettings();
        } else if (selected.equals("添加频道")) {
            // 添加频道
            menuItems = null;
            menuIndex = 0;
            setSoftKeys(state);
            // queue background 打开网页
            actions.queueUrl("http://" + SyncWorker.setting("dcd.server", "203.0.113.10") + "/service/addchannel");
        } else if (selected.equals("删除频道")) {
            // 删除频道
            menuItems = null;
            menuIndex = 0;
            setSoftKeys(state);
            // queue background 打开网页
            actions.queueUrl("http://" + SyncWorker.setting("dcd.server", "203.0.113.10") + "/service/deletechannel");
        } else if (selected.equals("帮助")) {
            // 隐藏菜单，显示帮助界面
            menuItems = null;
            menuIndex = 0;
            setSoftKeys(state);
            // state is set directly, after previousState is saved, because setState has no case
            // for 4 and would fall back to the channel list. showHelp has already reset the labels
            // and the scroll.
            showHelp();
            previousState = state;
            state = 4;      // 便于关闭和返回
        } else if (selected.equals("查看所有频道")) {
            // 关闭主菜单项，显示频道界面
            menuItems = null;
            menuIndex = 0;
            setState(1);
        } else if (selected.equals("收藏此条目")) {
            // 收藏当前项目
            showingMessage = true;
            leftLabel = null;
            centerLabel = null;
            rightLabel = "关闭";
            // saveFavorite's result picks the message: 1 means saved, 2 means out of storage
            // space, and anything else means failure.
            int result = DataStore.saveFavorite(currentEntry);
            if (result == 1) {
                statusMessage = "条目成功保存到快讯收藏";
            } else if (result == 2) {
                statusMessage = "存储空间不足";
            } else {
                statusMessage = "条目保存失败";
            }
        } else if (selected.equals("快讯收藏")) {
            // 关闭主菜单项，显示收藏界面
            menuItems = null;
            menuIndex = 0;
            setState(5);
        } else if (selected.equals("通过短信发送")) {
            // 通过短信发送当前条目
            menuItems = null;
            menuIndex = 0;
            // The SMS text is the entry title in brackets followed by its subtitle. The form
            // replaces the canvas, and commandAction handles sending and the return.
            showSmsForm("(" + currentEntry.title.text + ")" + currentEntry.subtitle.text);
        } else if (selected.equals("通过彩信发送")) {
            // 通过彩信发送当前条目
            menuItems = null;
            menuIndex = 0;
            showMmsForm(currentEntry.title.text, currentEntry.subtitle.text);
        } else if (selected.equals("图片另存为")) {
            // 将图像保存到图片目录
            showingMessage = true;
            leftLabel = null;
            centerLabel = null;
            rightLabel = "关闭";
            // Saving needs a real (non-default) picture with raw data. Otherwise, and for
            // saveImage results 1, 2, 4 and any other value, a matching status message is shown
            // and the menu box stays in status mode.
            if (currentEntry == null || currentEntry.picture == null || currentEntry.picture.isDefault || currentEntry.picture.data == null) {
                statusMessage = "条目不包含任何图片";
                return;
            } else {
                int result = MessageSender.saveImage(currentEntry);
                if (result == 1) {
                    statusMessage = "图片已保存到手机图片目录";
                } else if (result == 2) {
                    statusMessage = "存储空间不足";
                } else if (result == 4) {
                    statusMessage = "条目不包含任何图片";
                } else {
                    statusMessage = "图片保存失败";
                }
                return;
            }
        } else {
            // 其他菜单项只显示关闭
            statusMessage = null;
            showingMessage = true;
            leftLabel = null;
            centerLabel = null;
            rightLabel = "关闭";
        }
    }

    /**
     * 上移动
     */
    private void moveUp() {
        // Menus and lists wrap around. In the detail states, up scrolls back one line until
        // scrollOffset is 0 again, and the link selection moves up but stops at 0.
        if (menuItems != null) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;       // 循环换行
            }
            return;
        }
        switch (state) {
            case 1: {       // 频道浏览
                // Example: with channelCount 4, moving up from 0 lands on 3, the favorites slot.
                channelIndex--;
                if (channelIndex < 0) {
                    // 循环换页
                    channelIndex = channelCount - 1;
                    return;
                }
                break;
            }
            case 2: {        // 快讯浏览
                entryIndex--;
                if (entryIndex < 0) {
                    // 循环换页
                    entryIndex = entryCount - 1;
                    return;
                }
                break;
            }
            case 3: {   // 快讯点选项
                // scrollOffset never goes above 0, so each press undoes one line of upward shift
                // until the top is reached.
                if (scrollOffset < 0) {
                    scrollOffset += UiFonts.fontHeight;
                }
                if (currentEntry != null && currentEntry.links != null && currentEntry.links.size() > 1) {
                    linkIndex--;
                    if (linkIndex < 0) {
                        linkIndex = 0;
                        return;
                    }
                }
                break;
            }
            case 5: {      // 快讯收藏
                favoriteIndex--;
                if (favoriteIndex < 0) {
                    // 让其循环翻页
                    favoriteIndex = favoriteCount - 1;
                    return;
                }
                break;
            }
            case 6: {        // 快讯收藏内容
                if (scrollOffset < 0) {
                    scrollOffset += UiFonts.fontHeight;
                }
                if (currentFavorite != null && currentFavorite.links != null && currentFavorite.links.size() > 1) {
                    favoriteLinkIndex--;
                    if (favoriteLinkIndex < 0) {
                        favoriteLinkIndex = 0;
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * 下移动
     */
    private void moveDown() {
        // Menus and lists wrap back to 0. In the detail states, scrolling depends on drawY as left
        // by the previous paint, and the link selection moves down but stops at the last link.
        if (menuItems != null) {
            menuIndex++;
            if (menuIndex > menuItems.length - 1) {
                menuIndex = 0;      // 循环换页
            }
            return;
        }
        switch (state) {
            case 1: {       // 频道浏览
                channelIndex++;
                if (channelIndex > channelCount - 1) {             // 采用循环换页
                    channelIndex = 0;
                    return;
                }
                break;
            }
            case 2: {        // 快讯浏览
                entryIndex++;
                if (entryIndex > entryCount - 1) {             // 采用循环换页
                    entryIndex = 0;
                    return;
                }
                break;
            }
            case 3: {   // 快讯点选项
                // drawY here still holds where the last paint finished the content. Only if that
                // reached the command bar is there more below, and the content is then shifted up
                // one line.
                if (drawY >= screenHeight - 28) {
                    scrollOffset -= UiFonts.fontHeight;
                }
                if (currentEntry != null && currentEntry.links != null && currentEntry.links.size() > 1) {
                    // The link highlight moves together with each scroll step and clamps at the
                    // last link, instead of wrapping like the lists.
                    linkIndex++;    // 用户滚动链接
                    if (linkIndex > currentEntry.links.size() - 1) {
                        linkIndex = currentEntry.links.size() - 1;
                        return;
                    }
                }
                break;
            }
            case 5: {   // 快讯收藏
                favoriteIndex++;
                if (favoriteIndex > favoriteCount - 1) {
                    // 让其循环翻页
                    favoriteIndex = 0;
                    return;
                }
                break;
            }
            case 6: {        // 收藏详细资料
                if (drawY >= screenHeight - 28) {
                    scrollOffset -= UiFonts.fontHeight;
                }
                if (currentFavorite != null && currentFavorite.links != null && currentFavorite.links.size() > 1) {
                    favoriteLinkIndex++;    // 用户滚动链接
                    if (favoriteLinkIndex > currentFavorite.links.size() - 1) {
                        favoriteLinkIndex = currentFavorite.links.size() - 1;
                    }
                }
                break;
            }
        }
    }

    /**
     * 上个条目
     */
    private void previousItem() {
        // The left key is ignored while a menu is open and in states 1 and 5. In the entry list it
        // switches to the previous channel; in the detail states it steps to the previous item,
        // wrapping at the start.
        if (menuItems != null) {
            return;     // 菜单显示时不处理
        }
        switch (state) {
            case 1:
                break;      // 不处理
            case 2: {        // 快讯浏览
                channelIndex--;
                if (channelIndex < 0) {
                    // loop back to last channel
                    channelIndex = channelCount - 2;
                }
                currentChannel = null;
                currentChannel = (Item) this.channels.elementAt(channelIndex);
                entries = null;
                entries = (Vector) entriesByChannel.get(currentChannel.meta.id);
                entryCount = entries == null ? 0 : entries.size();
                // showEntries is used because state is already 2: it resets entryIndex, scroll and
                // labels for the new channel.
                showEntries();
                break;
            }
            case 3: {   // 项目详细资料
                entryIndex--;
                if (entryIndex < 0) {
                    entryIndex = entryCount - 1;
                }
                // showEntryDetail marks the newly shown entry as read and resets the scroll and
                // link index.
                currentEntry = (Record) entries.elementAt(entryIndex);
                showEntryDetail();
                return;
            }
            case 5: {
                break;  // 不处理
            }
            case 6: {       // 收藏详细资料
                favoriteIndex--;
                if (favoriteIndex < 0) {
                    favoriteIndex = favoriteList.size() - 1;
                }
                // Stepping to another favorite resets the scroll and favoriteLinkIndex through
                // showFavoriteDetail.
                currentFavorite = (Record) favoriteList.elementAt(favoriteIndex);
                showFavoriteDetail();
                break;
            }
        }
    }

    /**
     * 下个条目
     */
    private void nextItem() {
        if (menuItems != null) {
            return;     // 菜单显示时不处理
        }
        switch (state) {
            case 1:
                break;      // 不处理
            case 2: {
                // 切换快讯频道
                channelIndex++;
                // Wraps on reaching channelCount - 1, the favorites slot, so only real channels
                // are visited. Example: channelCount 4 goes 2 → 3 → reset to 0.
                if (channelIndex >= channelCount - 1) {
                    // loop "back" to first channel
                    channelIndex = 0;
                }
                currentChannel = null;
                currentChannel = (Item) this.channels.elementAt(channelIndex);
                entries = null;
                entries = (Vector) entriesByChannel.get(currentChannel.meta.id);
                entryCount = entries == null ? 0 : entries.size();
                showEntries();
                break;
            }
            case 3: {   // 项目详细资料
                // 上一条 or 下一条
                entryIndex++;
                if (entryIndex > entryCount - 1) {
                    entryIndex = 0;
                }
                // The detail view wraps from the last entry to the first and marks the new entry
                // as read.
                currentEntry = (Record) entries.elementAt(entryIndex);
                showEntryDetail();
                return;
            }
            case 5:
                break;      // 不处理
            case 6: {        // 项目收藏详细资料
                // 上一条 or 下一条
                favoriteIndex++;
                if (favoriteIndex > favoriteList.size() - 1) {
                    favoriteIndex = 0;
                }
                currentFavorite = (Record) favoriteList.elementAt(favoriteIndex);
                showFavoriteDetail();
                break;
            }
        }
    }

    /**
     * 键释放
     *
     * @param keyCode 键码
     */
    public final void keyReleased(int keyCode) {
        // 不处理
    }

    /**
     * 显示警告界面
     *
     * @param text 提示内容
     */
    private void showAlert(String text) {
        // The alert is created once and reused. With a FOREVER timeout it stays until the user
        // dismisses it with its own command. The form underneath keeps its fields, since
        // commandAction returns without tearing it down.
        if (alert == null) {
            alert = new Alert("系统提示");
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(alertBackCommand);
        }
        alert.setString(text);
        midlet.display.setCurrent(alert);
    }

    /**
     * 命令事件处理
     *
     * @param c 命令
     * @param s 可显示对象
     */
    public final void commandAction(Command c, Displayable s) {
        // Commands are handled only while an SMS or MMS form exists; once the form has been torn
        // down, form is null and later commands are ignored. sendMode, set by showSmsForm or
        // showMmsForm, picks which queue to use. Back and successful sends both end in the
        // tear-down below.
        if ((c.getLabel() == null) || form == null) {
            return;
        }
        if (c == backCommand) {
            // 不处理
        } else if (c == sendCommand && sendMode == 1) {
            // 检查手机号码
            if (phoneField == null || phoneField.getString().equals("")) {
                // An empty number shows an alert and returns early, leaving the form in place for
                // correction.
                showAlert("手机号不能为空");
                return;
            } else {
                // 排队发送
                actions.queueSms(phoneField.getString(), contentItem.getText());
            }
        } else if (c == sendCommand && sendMode == 2) {
            // 检查彩信
            if (phoneField == null || phoneField.getString().equals("")) {
                showAlert("手机号不能为空");
                return;
            } else {
                // The picture is attached only when the entry has a real picture with non-empty
                // data and a label. This is the same test showMmsForm used for the preview, so the
                // preview and the attachment agree. currentEntry is read again at send time.
                if (currentEntry != null && currentEntry.picture != null && !currentEntry.picture.isDefault && currentEntry.picture.data != null && currentEntry.picture.data.length > 0 && currentEntry.picture.mimeType != null) {
                    // 将附件放入队列以便发送
                    actions.queueMmsWithAttachment(phoneField.getString(), titleItem.getText(), contentItem.getText(), currentEntry.picture.data, currentEntry.picture.mimeType);
                } else {
                    actions.queueMms(phoneField.getString(), titleItem.getText(), contentItem.getText());
                }
            }
        }
        // Tear-down: the form is emptied and every form reference dropped, the canvas is made
        // current in full screen again, and the current state is re-entered to restore its soft
        // labels with the menu closed.
        form.deleteAll();
        form = null;
        phoneField = null;
        titleItem = null;
        contentItem = null;
        mmsImageItem = null;
        setFullScreenMode(true);
        midlet.display.setCurrent(this);
        // restore original state
        menuItems = null;
        menuIndex = 0;
        setState(state);
    }

    /**
     * 加载图像
     */
    private void loadImages() {
        // The images are static, so they are loaded once and shared by any later instance, and
        // each one's sizes are captured right after loading. Everything runs in one try block: the
        // first failure skips the remaining images, the creation of favoriteChannel and the
        // channel load.
        try {
            if (bgImage == null) {
                bgImage = Image.createImage("/bg.png");       //背景
            }
            if (titleImage == null) {
                titleImage = Image.createImage("/title.png");   // 标题
                titleHeight = titleImage.getHeight();
                titleWidth = titleImage.getWidth();
            }
            if (menuImage == null) {
                menuImage = Image.createImage("/menu.png");       // 菜单项
            }
            if (cmdImage == null) {
                cmdImage = Image.createImage("/cmd.png");       // 命令栏
            }
            if (itemImage == null) {
                itemImage = Image.createImage("/item.png");       // 条目
            }
            if (leftImage == null) {
                leftImage = Image.createImage("/left.png");       // 左图
                leftImageWidth = leftImage.getWidth();
            }
            if (rightImage == null) {
                rightImage = Image.createImage("/right.png");       // 右图
            }
            if (dcdImage == null) {
                dcdImage = Image.createImage("/dcd.png");     // 停靠图像
                dcdImageHeight = dcdImage.getHeight();
                dcdImageWidth = dcdImage.getWidth();
            }
            if (favoriteImage == null) {
                favoriteImage = Image.createImage("/favorite.png");
            }

            // 初始化快讯收藏项目
            if (favoriteChannel == null) {
                favoriteChannel = new Item();
                favoriteChannel.title = new Note("快讯收藏");
                favoriteChannel.summary = new Summary("收藏的快讯尽在于此");
                favoriteChannel.picture = new Picture(favoriteImage);
            }

            // 加载频道
            needsReload = true;
            loadChannels();
        } catch (Exception e) {
            String message = "load() error!" + e.toString();
        }
    }

    /**
     * 加载频道
     */
    protected final void loadChannels() {
        // Reloads only while needsReload is true and clears the flag first, so later calls (such
        // as from showChannels) do nothing until something sets it again. It loads the channels
        // and the entry table, recomputes each channel's totals and unread counts, and then
        // deletes stored entries whose channel no longer exists.
        if (needsReload) {
            needsReload = false;
            // 重置频道
            channels = null;
            // 加载频道
            channels = DataStore.loadAllFeeds();
            // The +1 reserves the last row for the favorites slot.
            channelCount = channels.size() + 1;        // 为快讯收藏留出空间
            // 加载项目
            entriesByChannel = null;
            entriesByChannel = DataStore.loadEntries();
            if (channels != null && entriesByChannel != null) {
                String[] channelTitles = new String[channels.size()];
                Item channel = null;
                Vector entries = null;
                for (int i = 0; i < channels.size(); i++) {
                    channel = (Item) channels.elementAt(i);
                    if (channel != null && channel.meta != null && channel.meta.id != null) {
                        channelTitles[i] = channel.meta.id;
                        // 调整等级和数目
                        entries = (Vector) entriesByChannel.get(channel.meta.id);
                        // entryCount is set to the actual number of stored entries; a channel with
                        // no entry list keeps its stored entryCount.
                        if (entries != null && entries.size() != channel.entryCount) {
                            channel.entryCount = entries.size();      // 设置等级
                        }

                        // 查看这个频道下未读的条目
                        channel.unreadCount = channel.entryCount;
                        if (entries != null) {
                            Record entry = null;
                            for (int j = 0; j < entries.size(); j++) {
                                entry = (Record) entries.elementAt(j);
                                if (entry != null && entry.read) {
                                    channel.unreadCount--;
                                }
                            }
                        }
                    }
                }
                try {      // 删除这些频道下的所有条目，如果频道删除
                    // The orphan check runs only when there are more entry groups than channels.
                    // Group keys are matched against channel titles ignoring case; slots left null
                    // by untitled channels never match.
                    if (channels.size() < entriesByChannel.size()) {
                        // 检查频道下的所有条目是否被删除
                        Enumeration e = entriesByChannel.keys();
                        if (e != null) {
                            while (e.hasMoreElements()) {
                                String channelName = (String) e.nextElement();
                                if (channelName != null) {
                                    // 查看频道是否列表中
                                    boolean isFound = false;
                                    for (int j = 0; j < channelTitles.length; j++) {
                                        if (channelName.equalsIgnoreCase(channelTitles[j])) {
                                            // 找到匹配项
                                            isFound = true;
                                            break;
                                        }
                                    }
                                    // 如果没找到，删除这个频道下所有的条目
                                    if (!isFound) {
                                        entries = (Vector) entriesByChannel.get(channelName);
                                        if (entries != null && entries.size() > 0) {
                                            // Each entry's recordId is collected as its
                                            // identifier for DataStore.deleteEntries; a null
                                            // element leaves 0 in its slot. Any exception in this
                                            // cleanup is swallowed, so loading still completes.
                                            int[] entryIds = new int[entries.size()];
                                            Record entry = null;
                                            for (int j = 0; j < entries.size(); j++) {        // 检查频道下所有的条目
                                                entry = (Record) entries.elementAt(j);
                                                if (entry != null) {
                                                    entryIds[j] = entry.recordId;
                                                }
                                            }
                                            // 删除频道下的条目
                                            DataStore.deleteEntries(entryIds);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    String message = "loadFeedEntries error:" + e.toString();
                }
            }
        }
        return;
    }

    /**
     * 设置状态
     *
     * @param state 状态
     */
    private void setState(int state) {
        // Records the state and runs the matching show method. Any value without a case, including
        // 4, becomes state 1 with the channel list shown.
        this.state = state;
        switch (state) {
            case 1:
                showChannels();     // 频道
                break;
            case 2:
                showEntries();
                break;
            case 3:
                showEntryDetail();
                break;
            case 5:
                showFavorites();
                break;
            case 6:
                showFavoriteDetail();
                break;
            default:
                this.state = 1;
                showChannels();
        }
    }

    /**
     * 设置软件键
     *
     * @param state 状态
     */
    private void setSoftKeys(int state) {
        // Only states 1–3 have labels here; for any other state the current labels are left as
        // they are.
        switch (state) {
            case 1:
                leftLabel = "菜单";
                centerLabel = "选择";
                rightLabel = "隐藏";
                break;
            case 2:
                leftLabel = "菜单";
                centerLabel = "选择";
                rightLabel = "返回";
                break;
            case 3:
                leftLabel = "选项";
                centerLabel = null;
                rightLabel = "返回";
                break;
        }
    }

    /**
     * 显示频道
     */
    private void showChannels() {
        // 重置索引
        channelIndex = 0;
        // entryIndex is reset as well, because a new channel will be chosen from this list. The
        // favorites count is read fresh each time, while loadChannels reloads only when flagged.
        entryIndex = 0;
        scrollOffset = 0;
        menuIndex = 0;
        // 设置软件按键
        leftLabel = "菜单";
        centerLabel = "选择";
        rightLabel = "隐藏";
        // 设置收藏计数
        favoriteChannel.entryCount = DataStore.getFavoriteCount();
        loadChannels();     // 刷新未读条目

    }

    /**
     * 项目显示
     */
    private void showEntries() {
        // reset indices
        entryIndex = 0;
        // The channel selection and the entries list are left alone; callers set currentChannel
        // and entries before calling this.
        scrollOffset = 0;
        menuIndex = 0;
        // reset soft labels
        leftLabel = "菜单";
        centerLabel = "选择";
        rightLabel = "返回";
    }

    /**
     * 显示项目详细资料
     */
    private void showEntryDetail() {
        // reset soft labels
        leftLabel = "选项";
        // "更多" appears when the entry has at least one link, and the link index starts at the
        // first one.
        centerLabel = null;
        scrollOffset = 0;
        linkIndex = 0;
        if (currentEntry != null && currentEntry.links != null && currentEntry.links.size() > 0) {
            centerLabel = "更多";
        }

        // 标记条目为已读
        if (currentEntry != null && !currentEntry.read) {
            currentEntry.read = true;
            currentChannel.unreadCount--;
            if (currentChannel.unreadCount < 0) {
                currentChannel.unreadCount = 0;
            }
            DataStore.updateEntry(currentEntry);
            if (midlet.monitor != null) {       // 如果活跃，通知监视器
                midlet.monitor.markRead(currentEntry);
            }
        }
        rightLabel = "返回";
    }

    /**
     * 显示帮助界面
     */
    private void showHelp() {
        leftLabel = null;
        rightLabel = "返回";
        centerLabel = null;
        scrollOffset = 0;
    }

    /**
     * 显示收藏列表
     */
    private void showFavorites() {
        // 重置索引
        favoriteIndex = 0;
        // The favorites are reloaded from DataStore on every entry to this state. An empty list
        // clears the left and centre labels and sets the count to 0; otherwise it offers delete
        // and select, with the first favorite as currentFavorite.
        scrollOffset = 0;
        menuIndex = 0;
        // 根据需要重置工具栏
        rightLabel = "返回";
        // 显示此条目（如果有）
        favoriteList = null;
        favoriteList = DataStore.loadFavorites();
        if (favoriteList == null || favoriteList.size() <= 0) {
            leftLabel = null;
            centerLabel = null;
            favoriteCount = 0;
        } else {
            leftLabel = "删除";
            centerLabel = "选择";
            favoriteCount = favoriteList.size();
            currentFavorite = (Record) favoriteList.elementAt(favoriteIndex);
        }
    }

    /**
     * 显示收藏项目详细资料
     */
    private void showFavoriteDetail() {
        // 设置工具栏
        leftLabel = null;
        // The labels are cleared first. With no currentFavorite the method returns early, and
        // rightLabel keeps whatever it was.
        centerLabel = null;
        scrollOffset = 0;
        favoriteLinkIndex = 0;
        if (currentFavorite == null) {
            return;
        }
        if (currentFavorite.links != null && currentFavorite.links.size() > 0) {
            centerLabel = "更多";
        }
        rightLabel = "返回";
    }

    /**
     * 显示设置
     */
    private void showSettings() {
        // The settings screen is created once and reused. Each time, the four setting fields are
        // copied into its controls, its selection is reset to the first item, and it replaces the
        // canvas.
        if (settingsScreen == null) {
            settingsScreen = new SettingsCanvas(this);
        }
        settingsScreen.connModeItem.setSelectedIndex(connectMode);
        settingsScreen.scrollSpeedItem.setSelectedIndex(scrollSpeed);
        settingsScreen.autoStartOption.setChecked(autoStart);
        settingsScreen.standbyOption.setChecked(standbyOn);
        settingsScreen.selectedIndex = 0;
        settingsScreen.refreshSelection();
        setFullScreenMode(true);
        midlet.display.setCurrent(settingsScreen);
    }

    /**
     * 返回到
     */
    protected final void restoreScreen() {
        // Brings the canvas back in full screen and re-enters the current state with the menu
        // closed, which restores that state's labels. It is protected so other classes in the
        // package can return to the canvas.
        setFullScreenMode(true);     // 全屏
        midlet.display.setCurrent(this);
        // 恢复原有状态
        menuItems = null;
        menuIndex = 0;
        setState(state);
        repaint();
    }

    /**
     * 短信表格
     *
     * @param message 内容
     */
    private void showSmsForm(String message) {
        // A phone-number field of up to 20 characters takes the number, and the text is a read-only
        // StringItem. sendMode 1 tells commandAction to queue an SMS.
        form = null;
        form = new Form("发送短信");
        phoneField = null;
        phoneField = new TextField("发送短信到:", "", 20, TextField.PHONENUMBER);
        contentItem = new StringItem("短信内容:", message);
        form.append(phoneField);
        form.append(contentItem);
        form.addCommand(backCommand);
        form.addCommand(sendCommand);
        form.setCommandListener(this);
        midlet.display.setCurrent(form);
        sendMode = 1;       // 短信模式
    }

    /**
     * 彩信的表格
     *
     * @param title 标题
     * @param message 内容
     */
    private void showMmsForm(String title, String message) {
        // Builds the MMS form. A picture preview is added between the title and the content only
        // when the entry has a real picture with data and a label; sendMode 2 tells commandAction
        // to queue an MMS.
        form = null;
        form = new Form("发送彩信");
        phoneField = null;
        phoneField = new TextField("发送彩信到:", "", 20, TextField.PHONENUMBER);
        titleItem = new StringItem("标题:", title);
        contentItem = new StringItem("内容:", message);
        if (currentEntry != null && currentEntry.picture != null && !currentEntry.picture.isDefault && currentEntry.picture.data != null && currentEntry.picture.data.length > 0 && currentEntry.picture.mimeType != null) {
            try {
                // If the preview item cannot be built, the form is shown without it; commandAction
                // decides about the attachment separately.
                mmsImageItem = new ImageItem("", currentEntry.picture.image, ImageItem.LAYOUT_CENTER, "");
            } catch (Exception e) {
                mmsImageItem = null;
                String exep = "mms error:" + e.toString();
            }
        } else {
            mmsImageItem = null;
        }
        form.append(phoneField);
        form.append(titleItem);
        if (mmsImageItem != null) {
            form.append(mmsImageItem);
        }
        form.append(contentItem);
        form.addCommand(backCommand);
        form.addCommand(sendCommand);
        form.setCommandListener(this);
        midlet.display.setCurrent(form);
        sendMode = 2;      // 彩信模式
    }

    /**
     * 启动刷新计时器
     */
    private void startRefreshTimer() {
        // 开始线程
        switch (state) {
            // Only the channel list and the entry list can refresh. Both set the sync helper to
            // mode 3 and repaint so the status message shows; in other states nothing happens.
            case 1:
                actions.helper.requestSync(3);
                repaint();
                // After 10 seconds the thread closes the status box, but only if it is still open
                // and the user is still in the same state, and then restores that state's labels
                // and repaints.
                Thread hideMenuThread = new Thread() {

                    public final void run() {
                        try {
                            Thread.sleep(10000);     // 显示10秒
                        } catch (InterruptedException e) {
                        }
                        if (rightLabel.equals("关闭") && menuItems != null && state == 1) {
                            menuItems = null;
                            menuIndex = 0;
                            rightLabel = "隐藏";
                            centerLabel = "选择";
                            leftLabel = "菜单";
                            repaint();
                        }
                    }
                };
                hideMenuThread.start();
                break;
            case 2:
                actions.helper.requestSync(3);
                repaint();
                hideMenuThread = new Thread() {

                    public final void run() {
                        try {
                            Thread.sleep(10000);     // 显示10秒
                        } catch (InterruptedException e) {
                        }
                        if (rightLabel.equals("关闭") && menuItems != null && state == 2) {
                            menuItems = null;
                            menuIndex = 0;
                            leftLabel = "菜单";
                            centerLabel = "选择";
                            rightLabel = "返回";
                            repaint();
                        }
                    }
                };
                hideMenuThread.start();
                break;
            default:
                break;
        }
    }

    /**
     * 打开条目
     *
     * @param entry 条目
     */
    private void openEntry(Record entry) {
        // 重置工具栏项目
        leftLabel = "选项";
        centerLabel = null;
        scrollOffset = 0;

        // 找到正确的内容项
        currentChannel = null;
        if (entry != null && entry.feedId != null) {
            for (int i = 0; i < channels.size(); i++) {
                Item c = (Item) channels.elementAt(i);
                if (c.meta.id.equalsIgnoreCase(entry.feedId)) {
                    channelIndex = i;
                    currentChannel = c;
                    break;
                }
            }
        }
        if (currentChannel == null) {
            setState(1);
            return;
        }
        // state is set directly instead of through setState, since the entry, its channel and its
        // index are set up here. Filling entries and entryIndex lets left and right step through
        // the rest of that channel.
        state = 3;     // force override
        entries = null;
        entries = (Vector) entriesByChannel.get(currentChannel.meta.id);
        entryCount = entries.size();

        currentEntry = null;
        // The stored entry with the same id is preferred, so the read flag is set on the object
        // held in the list; the given entry is used only when no id matches.
        if (entry.id != null) {
            for (int i = 0; i < entryCount; i++) {
                Record e = (Record) entries.elementAt(i);
                if (e.id.equalsIgnoreCase(entry.id)) {
                    entryIndex = i;
                    currentEntry = e;
                    break;
                }
            }
        }
        if (currentEntry == null) {
            currentEntry = entry;
        }

        // 设置工具栏项目
        if (currentEntry.links != null && currentEntry.links.size() > 0) {
            centerLabel = "更多";
        }

        // 标记条目为已读
        if (!currentEntry.read) {
            entry.read = true;
            currentEntry.read = true;
            currentChannel.unreadCount--;
            if (currentChannel.unreadCount < 0) {
                currentChannel.unreadCount = 0;
            }
            DataStore.updateEntry(currentEntry);
            if (midlet.monitor != null) {   // notify monitor if active
                midlet.monitor.markRead(currentEntry);
            }
        }
        rightLabel = "返回";
    }

    /**
     * 测量文本的宽度
     *
     * @param text 文本
     * @return 长度
     */
    private static int measureTextWidth(String text) {
        // Returns 0 for null or empty text; otherwise the width in the medium font, which the
        // title centring in drawTitleBar and the detail views relies on.
        int width = 0;
        if (text == null || text.length() == 0) {
            return width;
        }
        // 使用字体测量文本的宽度
        width = UiFonts.mediumFont.stringWidth(text);
        return width;
    }
}   // End of class
