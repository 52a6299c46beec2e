/*
 * Shows an idle-screen banner that scrolls one news record at a time, with a header above it
 * showing a title chosen by locale, the time, the date and any active alarm. The constructor
 * registers the item with the IdleScreen and starts a worker thread running run(). While visible
 * is set, run() raises scrollOffset two pixels per frame. When the record has fully scrolled in,
 * run() pauses, moves index to the next record and calls refresh(). refresh() gathers records from
 * the midlet's mainCanvas and prepares the record's wrapped lines and a 50x50 image. The next
 * paint copies the shown record into mainCanvas.savedEntry. The worker thread and the platform's
 * show and hide callbacks both read and write visible, index and scrollOffset.
 */
package com.zenmerel.sync;

import com.zenmerel.dcd.element.Item;
import com.zenmerel.dcd.element.Record;
import com.sonyericsson.ui.idlescreen.IdleItem;
import com.sonyericsson.ui.idlescreen.IdleKey;
import com.sonyericsson.ui.idlescreen.IdleKeyListener;
import com.sonyericsson.ui.idlescreen.IdleScreen;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IdleChannelItem extends IdleItem implements IdleKeyListener,
        Runnable
{

    /**
     * The locale is kept statically so that refresh() and showNotify() can see when the system
     * language has changed and rebuild the title.
     */
    private static String locale = System.getProperty("microedition.locale");

    /**
     * The layout width is fixed. It must be declared before timeX and dateX, because their
     * initializers read it.
     */
    private int width = 240;

    /**
     * The constructor replaces this with the background image's height. It is also the distance a
     * record scrolls before it pauses.
     */
    private int height = 70;

    /**
     * This offset centres the 50-pixel record image vertically in the banner; for example, a
     * height of 70 gives (70-50)/2 = 10.
     */
    private int paddingTop = 10;
    
    /**
     * The wrap width passed to splitText().
     */
    private int wrapWidth = 150;

    private String title = null;

    private int titleY = 16;

    private int titleX = 0;

    private int bannerY = 130;

    private int timeY = 210;

    private int infoY = 240;

    /**
     * The time is right-aligned with a 2-pixel margin, measured on a sample string of the same
     * shape; dateX does the same for the date.
     */
    private int timeX = width - UiFonts.smallFont.stringWidth("00:00") - 2;

    private int dateX = width - UiFonts.smallFont.stringWidth("2008-08-08") - 2;

    private StringBuffer timeText = null;

    private StringBuffer dateText = null;

    private int month = 0;

    private int day = 0;

    private int hour = 0;

    private int minute = 0;

    private String alarmText = null;

    private int alarmIconX = 5;

    private int alarmTextX = 0;

    private boolean visible = true;

    private boolean running = true;

    private IdleScreen idleScreen;

    private DCDMIDlet midlet;

    private Image background;

    private Image alarmIcon;

    private Image standbyImage;

    /**
     * Holds the records of every channel except the last, in channel order, flattened into one
     * list.
     */
    private Vector entries = null;

    private int entryCount = 0;

    private Record currentEntry = null;

    /**
     * index may go out of range when run() or showNotify() advance it; refresh() wraps it back
     * into range.
     */
    protected int index = 0;

    private int pauseFactor = 1;

    private int frameDelay = 100;

    private String[] standbyLines;

    /**
     * Runs from 0 to height. Content is drawn at bannerY + height - scrollOffset, so it rises from
     * below the clip until it sits in place.
     */
    private int scrollOffset = 0;

    /**
     * refresh() sets this flag and the next paint clears it. That way mainCanvas.savedEntry is
     * updated once for each new record.
     */
    private boolean needsSync = true;

    private boolean read = false;

    private Thread worker = null;

    private boolean firstShow = true;

    /**
     * This field is protected so that outside code can set it. The next refresh() then rebuilds
     * the record list and starts again at the first record.
     */
    protected boolean reloadRequested = false;

    public IdleChannelItem(DCDMIDlet dlet)
    {
        super("DCDIdleItem");
        this.midlet = dlet;
        setPaintMode(false);
        loadTitle();
        // If either image fails to load, the defaults for height, paddingTop and wrapWidth stay in
        // place and alarmTextX stays 0.
        try
        {
            this.background = Image.createImage("/idlebg.png");
            this.height = this.background.getHeight();
            this.paddingTop = (this.height - 50) / 2;
            // With a height of 70 the wrap width is 240 - 70 + 8 - charWidth = 178 - charWidth.
            this.wrapWidth = this.width - this.height + 8 - UiFonts.charWidth;

            this.alarmIcon = Image.createImage("/alarm.png");
            // This leaves alarmIconX pixels of space on both sides of the icon before the alarm
            // text starts.
            this.alarmTextX = this.alarmIconX * 2 + this.alarmIcon.getWidth();

        }
        catch( Exception ex )
        {
            final StringBuffer buf = new StringBuffer();
            buf.append("idlebg error:");
            buf.append(ex.toString());
            buf.toString();
        }
        this.idleScreen = IdleScreen.getIdleScreen(this.midlet.display);

        this.idleScreen.showStatus(true);
        this.idleScreen.setHomescreen(this);
        this.idleScreen.setIdleKeyListener(this);
        // The item stays hidden until showNotify(). Until then, the worker thread only sleeps.
        this.visible = false;
        // The first record is prepared before the thread starts, so the first showNotify() can
        // show it without calling refresh().
        refresh();
        if( this.worker == null )
        {
            this.worker = new Thread(this);
        }
        this.worker.start();
    }

    public final void onIdleKeyPressed(IdleKey idleKey)
    {
    }

    public final void run()
    {
        // Only release() ends this loop. The loop sleeps for frameDelay on every pass, even while
        // hidden. For example, with height 70 and frameDelay 50, a record takes 35 frames (about
        // 1.75 s) to scroll in and then pauses for 1000 ms at pauseFactor 2.
        while( this.running )
        {
            if( this.visible )
            {
                this.scrollOffset += 2;
                repaint();
                if( this.scrollOffset >= this.height )
                {
                    this.scrollOffset = this.height;
                    repaint();
                    try
                    {
                        // The pause grows with pauseFactor: 500, 1000 or 1500 ms, depending on the
                        // speed setting.
                        Thread.sleep(500 * this.pauseFactor);
                    }
                    catch( final Exception e )
                    {
                    }
                    // showNotify() moves to the next record as well, on another thread.
                    synchronized( this )
                    {
                        this.scrollOffset = 0;
                        this.index++;
                        refresh();
                    }
                    repaint();
                }
            }
            try
            {
                Thread.sleep(this.frameDelay);
            }
            catch( final Exception e )
            {
            }
        }
    }

    private void loadEntries()
    {
        try
        {
            // The same Vector is reused, so any reference held elsewhere sees the list being
            // refilled.
            if( this.entries != null )
            {
                this.entries.removeAllElements();
            }
            else
            {
                this.entries = new Vector();
            }
            if( this.midlet.mainCanvas != null
                    && this.midlet.mainCanvas.channels != null
                    && this.midlet.mainCanvas.channelCount > 1
                    && this.midlet.mainCanvas.entriesByChannel != null )
            {
                // The loop stops one short of channelCount and requires more than one channel, so
                // the last channel's records are never collected.
                for( int index = 0; index < this.midlet.mainCanvas.channelCount - 1; index++ )
                {
                    Item channel = (Item) this.midlet.mainCanvas.channels
                            .elementAt(index);
                    if( channel != null && channel.meta != null
                            && channel.meta.id != null )
                    {
                        // Each channel's records are looked up by its meta id (the channel id);
                        // channels without a list, or with an empty one, add nothing.
                        Vector ce = (Vector) this.midlet.mainCanvas.entriesByChannel
                                .get(channel.meta.id);
                        if( ce != null && ce.size() > 0 )
                        {
                            for( int i = 0; i < ce.size(); i++ )
                            {
                                Record c = (Record) ce.elementAt(i);
                                if( c != null )
                                {
                                    this.entries.addElement(c);
                                }
                            }
                        }
                    }

                }

            }
            if( this.entries != null )
            {
                this.entryCount = this.entries.size();
            }
            else
            {
                this.entryCount = 0;
            }
        }
        catch( Exception ex )
        {
            final StringBuffer buf = new StringBuffer();
            buf.append("loadEntries error:");
            buf.append(ex.toString());
            buf.toString();
        }
    }

    private void refresh()
    {
        if( locale == null || !locale.equalsIgnoreCase(System.getProperty("microedition.locale")) )
        {
            locale = System.getProperty("microedition.locale");
            loadTitle();
        }
        // The date, time and alarm are refreshed every time a new record is shown.
        loadDateTime();
        loadAlarm();
        if( this.entries == null )
        {
            loadEntries();
        }
        if( reloadRequested )
        {
            reloadRequested = false;
            loadEntries();
            this.index = 0;
        }
        // index wraps in both directions; for example, with 3 records, 3 becomes 0 and -1 becomes
        // 2. With no records, index is set to 0 and nothing is shown.
        if( this.index > this.entryCount - 1 )
        {
            this.index = 0;
        }
        if( this.index < 0 )
        {
            this.index = this.entryCount - 1;
        }
        try
        {
            if( this.entries != null && this.entryCount > 0 )
            {
                this.currentEntry = (Record) this.entries
                        .elementAt(this.index);
                this.standbyImage = null;
                if( this.currentEntry != null )
                {
                    this.read = this.currentEntry.read;
                    this.standbyLines = splitText(
                            this.currentEntry.title.text,
                            this.currentEntry.subtitle.text,
                            UiFonts.mediumFont, this.wrapWidth);
                    // A picture that is exactly 50x50 is used as it is. Any other size is scaled
                    // to 50x50 with nearest-neighbour sampling.
                    if( this.currentEntry.picture != null
                            && this.currentEntry.picture.image != null )
                    {
                        if( this.currentEntry.picture.image.getWidth() == 50
                                && this.currentEntry.picture.image.getHeight() == 50 )
                        {
                            this.standbyImage = this.currentEntry.picture.image;
                        }
                        else
                        {
                            this.standbyImage = ImageScaler.scale(
                                    this.currentEntry.picture.image, 50, 50, 0);
                        }
                    }
                }
            }
            // The speed setting is applied even when there is no record, so the timing always
            // follows mainCanvas.scrollSpeed.
            this.pauseFactor = applySpeedSetting();
        }
        catch( Exception ex )
        {
            // After a failure, no record is published, but the lines and image from the last
            // record stay in place.
            this.currentEntry = null;
            final StringBuffer buf = new StringBuffer();
            buf.append("loadStandby() error:");
            buf.append(ex.toString());
            buf.toString();
        }
        this.needsSync = true;
    }

    /**
     * Returns the pause multiplier and sets frameDelay as a side effect: mode 0 gives 1 and 10 ms,
     * mode 1 gives 2 and 50 ms, mode 2 gives 3 and 100 ms, and any other value is treated like
     * mode 1.
     */
    private int applySpeedSetting()
    {
        int p = 2;
        switch( this.midlet.mainCanvas.scrollSpeed )
        {
        case 0:
            p = 1;
            this.frameDelay = 10;
            break;
        case 1:
            p = 2;
            this.frameDelay = 50;
            break;
        case 2:
            p = 3;
            this.frameDelay = 100;
            break;
        default:
            p = 2;
            this.frameDelay = 50;
            break;
        }

        return p;
    }

    private void paintStandby(Graphics gc)
    {
        try
        {
            gc.setColor(0x000000);
            // Clipping to the banner hides content while it is still below the banner during the
            // scroll.
            gc.setClip(0, this.bannerY, this.width, this.height);
            if( this.standbyImage != null )
                gc.drawImage(this.standbyImage,
                        5,
                        this.bannerY + this.height - this.scrollOffset
                                + this.paddingTop, 0);
            // A record that markRead() has flagged is drawn in plain black; an unread one is drawn
            // bold in colour.
            if( this.read )
            {
                gc.setFont(UiFonts.mediumFont);
                gc.setColor(0x000000);
            }
            else
            {
                gc.setFont(UiFonts.boldMediumFont);
                gc.setColor(0xF00288);
            }
            for( int i = 0; this.standbyLines != null
                    && i < this.standbyLines.length; i++ )
            {
                gc.drawString(this.standbyLines[i],
                        60,
                        (this.bannerY + this.height)
                                + i
                                * (UiFonts.fontHeight + 2) - this.scrollOffset
                                + 7, 0);

            }
        }
        catch( final Exception ex )
        {
            final StringBuffer buf = new StringBuffer();
            buf.append("paintStandby() error:");
            buf.append(ex.toString());
            buf.toString();
        }
        // Publishes the record to mainCanvas only after it has been painted at least once since
        // refresh().
        if( this.needsSync )
        {
            this.needsSync = false;
            this.midlet.mainCanvas.savedEntry = this.currentEntry;
        }
    }

    private void paintHeader(Graphics gc)
    {
        gc.setColor(0xFFFFFF);

        // paint title

        if( this.title != null )
        {
            gc.setFont(UiFonts.largeBoldFont);
            gc.drawString(this.title, this.titleX, this.titleY, 0);
        }

        // paint time and date

        gc.setFont(UiFonts.smallFont);
        if( this.timeText != null )
        {
            gc.drawString(this.timeText.toString(), this.timeX, this.timeY, 0);
        }
        if( this.dateText != null )
        {
            gc.drawString(this.dateText.toString(), this.dateX, this.infoY, 0);
        }

        // paint alarm
        if( this.alarmText != null && this.alarmText.length() > 0 )
        {
            if( this.alarmIcon != null )
            {
                gc.drawImage(this.alarmIcon, this.alarmIconX, this.infoY, 0);
            }
            gc.drawString(this.alarmText, this.alarmTextX, this.infoY, 0);
        }

        gc.setColor(0x000000);
        // The background is drawn last in the header, so it covers the banner area before
        // paintStandby() draws on top of it.
        gc.drawImage(this.background, 0, this.bannerY, 0);
    }

    protected final void paint(Graphics gc, final int w, final int h)
    {

        paintHeader(gc);
        paintStandby(gc);
    }

    private static String[] splitText(String title, String text, Font font,
            int w)
    {
        // With no title there is nothing to show, and paintStandby() draws no lines.
        if( title == null || title.length() == 0 )
        {
            return null;
        }
        if( text == null || text.length() == 0 )
        {
            String[] lines = new String[3];
            int lineCount = 0;
            int start = 0;
            int i = 1;
            for( ; i <= title.length(); i++ )
            {

                // A line grows one character at a time until its width reaches w, and it keeps the
                // character that crossed the limit. A line can therefore be slightly wider than w.
                if( font.stringWidth(title.substring(start, i)) < w
                        && i != title.length() )
                {
                    continue;
                }
                // When a fourth line would begin, "..." is added to the third line if text
                // remains, and wrapping stops.
                if( lineCount >= 3 )
                {
                    if( i < title.length() )
                    {
                        lines[2] += "...";
                    }
                    break;
                }

                lines[lineCount] = title.substring(start, i);
                start = i;
                lineCount++;

            }
            if( lines[1] == null )
            {
                lines[1] = "";
            }
            if( lines[2] == null )
            {
                lines[2] = "";
            }
            return lines;
        }

        String[] titleLines = new String[3];
        int i = 1;
        while( i <= title.length() )
        {
            if( font.stringWidth(title.substring(0, i)) >= w
                    || i == title.length() )
            {

                titleLines[0] = title.substring(0, i);
                if( i < title.length() )
                {
                    titleLines[0] += "...";
                }
                break;
            }
            i++;
        }

        String[] lines = new String[3];

        int lineCount = 1;
        int start = 0;
        for( i = 1; i <= text.length(); i++ )
        {
            if( font.stringWidth(text.substring(start, i)) < w
                    && i != text.length() )
            {
                continue;
            }
            if( lineCount >= 3 )
            {
                if( i < text.length() )
                {
                    lines[2] += "...";
                }
                break;
            }
            lines[lineCount] = text.substring(start, i);
            start = i;
            lineCount++;
        }
        if( lines[1] == null )
        {
            lines[1] = "";
        }
        if( lines[2] == null )
        {
            lines[2] = "";
        }
        // In this branch lines[0] is never written by the wrapping loop, so it always ends up
        // holding the shortened title.
        if( lines[0] == null )
        {
            lines[0] = titleLines[0];
        }

        return lines;
    }

    protected final void hideNotify()
    {
        // Hiding only stops scrolling; the worker thread keeps looping until release().
        this.visible = false;
    }

    protected final synchronized void showNotify()
    {
        // On the first show, the record prepared in the constructor is kept and only the header
        // data is refreshed. Later shows move to the next record and restart the scroll from 0.
        if( this.firstShow )
        {
            this.firstShow = false;
            if( locale == null || !locale.equalsIgnoreCase(System
                    .getProperty("microedition.locale")) )
            {
                locale = System.getProperty("microedition.locale");
                loadTitle();
            }
            loadDateTime();
            loadAlarm();
        }
        else
        {
            this.scrollOffset = 0;
            this.index++;
            refresh();
        }
        this.visible = true;
    }

    /**
     * All size hints are zero, so the layout is driven entirely by the fixed fields above.
     */
    protected final int getMinContentWidth()
    {
        return 0;
    }

    protected final int getMinContentHeight()
    {
        return 0;
    }

    protected final int getPrefContentWidth(final int height)
    {
        return 0;
    }

    protected final int getPrefContentHeight(final int width)
    {
        return 0;
    }

    protected final void release()
    {
        // Clearing running ends the loop in run(). The interrupt wakes the worker thread early
        // from its sleep; run() catches the interruption and then sees that running is false.
        this.running = false;
        this.visible = false;
        if( this.idleScreen != null )
        {
            if( this.worker != null )
            {
                this.worker.interrupt();
                this.worker = null;
            }
            this.idleScreen.setIdleKeyListener(null);
            this.idleScreen.setHomescreen(null);
            this.idleScreen = null;
        }
        // mainCanvas is used without a null check here and in applySpeedSetting().
        this.midlet.mainCanvas.savedEntry = null;
    }

    private void loadTitle()
    {
        this.title = null;
        this.titleX = 0;
        if( locale != null )
        {
            // Only a locale equal to "en" gets the English title. A null locale, or any other
            // locale, gets the Chinese one.
            if( locale.equalsIgnoreCase("en") )
            {
                this.title = "CMCC";
            }
            else
            {
                this.title = "中国移动";
            }
        }
        else
        {
            this.title = "中国移动";
        }
        // The title is centred using the width of largeFont, while paintHeader() draws it in
        // largeBoldFont.
        this.titleX = (this.width - UiFonts.largeFont
                .stringWidth(this.title)) / 2;
    }

    private void loadDateTime()
    {
        this.timeText = null;
        this.dateText = null;
        final Date ctime = new Date(System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTime(ctime);

        this.dateText = new StringBuffer();
        this.dateText.append(cal.get(Calendar.YEAR));
        this.dateText.append("-");
        // Calendar.MONTH counts from zero, so 1 is added; for example, month index 2 becomes "03"
        // after zero-padding.
        this.month = (cal.get(Calendar.MONTH)) + 1;
        if( this.month < 10 )
        {
            this.dateText.append("0");
        }
        this.dateText.append(this.month);
        this.dateText.append("-");
        this.day = cal.get(Calendar.DAY_OF_MONTH);
        if( this.day < 10 )
        {
            this.dateText.append("0");
        }
        this.dateText.append(this.day);

        this.timeText = new StringBuffer();
        this.hour = cal.get(Calendar.HOUR_OF_DAY);
        if( this.hour < 10 )
        {
            this.timeText.append("0");
        }
        this.timeText.append(this.hour);
        this.timeText.append(":");
        this.minute = cal.get(Calendar.MINUTE);
        if( this.minute < 10 )
        {
            this.timeText.append("0");
        }
        this.timeText.append(this.minute);
    }

    private void loadAlarm()
    {
        this.alarmText = null;
        // A null or empty property value hides the alarm icon and text in paintHeader().
        this.alarmText = System
                .getProperty("com.sonyericsson.active_alarm");
    }

    /**
     * Call this after reading the entry.
     * 
     * @param c
     *            the record that has been read.
     */
    protected final void markRead(Record c)
    {
        // indexOf matches with equals(). The flag shows up as the plain style the next time
        // refresh() selects that record.
        if( this.entries != null && this.entries.size() > 0 )
        {
            int index = this.entries.indexOf(c);
            if( index != -1 )
            {
                try
                {
                    Record ce = (Record) this.entries.elementAt(index);
                    ce.read = true;
                }
                catch( Exception ex )
                {
                    final StringBuffer buf = new StringBuffer();
                    buf.append("IdleItem setEntryRead error:");
                    buf.append(ex.toString());
                    buf.toString();
                }
            }
        }
    }
}
