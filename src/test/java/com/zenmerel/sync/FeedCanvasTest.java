/*
 * Drives FeedCanvas through key presses and menu choices in the emulator to check browsing with
 * wrap-around, read state that survives a restart, saving, opening and deleting favorites,
 * scrolling a long entry, help, closing, and the alpha averaging of ImageScaler. Most tests store
 * channels and entries through DataStore after a first start and then restart, so the new canvas
 * loads them from the record store. user.home points at a temporary folder from before this
 * class's tests run until after they end. The states the tests expect are 1 for the channel list,
 * 2 for an entry list, 3 for an entry, 4 for help, 5 for the favorites list and 6 for a favorite.
 */
package com.zenmerel.sync;

import static com.zenmerel.sync.Host.DOWN;
import static com.zenmerel.sync.Host.FIRE;
import static com.zenmerel.sync.Host.LEFT;
import static com.zenmerel.sync.Host.LEFT_SOFT;
import static com.zenmerel.sync.Host.RIGHT;
import static com.zenmerel.sync.Host.RIGHT_SOFT;
import static com.zenmerel.sync.Host.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenmerel.dcd.element.Item;
import com.zenmerel.dcd.element.Record;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/** Browsing, read state, favorites, help and exit, through FeedCanvas's keys. */
public class FeedCanvasTest {

    /** Home of MicroEmulator's file record store (user.home/.microemulator/suite-…/). */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * The user.home value from before this class, put back when its tests are done.
     */
    private static String userHome;

    @BeforeClass
    public static void emulatorHome() {
        // MicroEmulator reads user.home once, at the first emulator start in the JVM.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @AfterClass
    public static void restoreHome() {
        // Restored so code run later in the same JVM sees the usual home again.
        System.setProperty("user.home", userHome);
    }

    @Test
    public void browseChannelsEntriesAndDetails() throws Exception {
        // The canvas starts on the channel list with channels a and b; FIRE opens the highlighted
        // first channel.
        FeedCanvas canvas = startWithTwoChannels();
        Item first = (Item) canvas.channels.elementAt(0);
        Item second = (Item) canvas.channels.elementAt(1);
        Host.keys(canvas, FIRE);
        assertEquals(2, canvas.state);
        assertSame(first, canvas.currentChannel);
        // The shown list is the very Vector the canvas keeps under the channel id.
        assertSame(canvas.entriesByChannel.get(first.meta.id), canvas.entries);
        Host.paint(canvas);
        Host.keys(canvas, RIGHT);
        assertSame(second, canvas.currentChannel);
        assertSame(canvas.entriesByChannel.get(second.meta.id), canvas.entries);
        Host.keys(canvas, RIGHT);   // past the last channel to the first, not to the favorites slot
        assertSame(first, canvas.currentChannel);
        Host.keys(canvas, LEFT);    // before the first channel to the last
        assertSame(second, canvas.currentChannel);

        // After the LEFT above the second channel is current; FIRE opens its first entry.
        Host.keys(canvas, FIRE);
        assertEquals(3, canvas.state);
        Vector entries = canvas.entries;
        assertSame(entries.elementAt(0), canvas.currentEntry);
        Host.paint(canvas);
        // LEFT from the first of three entries wraps to index 2, the next LEFT goes to 1, and two
        // RIGHTs go 1 to 2 to 0.
        Host.keys(canvas, LEFT);
        assertSame(entries.elementAt(2), canvas.currentEntry);
        Host.keys(canvas, LEFT);
        assertSame(entries.elementAt(1), canvas.currentEntry);
        Host.keys(canvas, RIGHT, RIGHT);
        assertSame(entries.elementAt(0), canvas.currentEntry);
    }

    @Test
    public void anOpenedEntryStaysReadAndLowersTheUnreadCountOnce() throws Exception {
        FeedCanvas canvas = startWithTwoChannels();
        Host.keys(canvas, FIRE);
        Item channel = canvas.currentChannel;
        // Each stored channel starts with three unread entries.
        assertEquals(3, channel.unreadCount);
        // Opening the first entry marks it read and lowers the count from 3 to 2.
        Host.keys(canvas, FIRE);
        Record opened = canvas.currentEntry;
        assertTrue(opened.read);
        assertEquals(2, channel.unreadCount);
        Host.keys(canvas, RIGHT_SOFT, FIRE);    // back to the list and open it again
        assertSame(opened, canvas.currentEntry);
        // Opening an entry that is already read leaves the count at 2.
        assertEquals(2, channel.unreadCount);

        // Both the count and the read flag must have been stored before this restart, since the
        // new canvas reads them back.
        FeedCanvas again = restart().mainCanvas;
        Item sameChannel = null;
        // Channels are matched by id, not by reference, in the restarted canvas.
        for (Object c : again.channels) {
            if (((Item) c).meta.id.equals(channel.meta.id)) {
                sameChannel = (Item) c;
            }
        }
        assertEquals(2, sameChannel.unreadCount);
        for (Object o : (Vector) again.entriesByChannel.get(channel.meta.id)) {
            Record e = (Record) o;
            // The entry id is the failure message, naming the entry whose flag is wrong.
            assertEquals(e.id, e.id.equals(opened.id), e.read);   // only the opened one is read
        }
    }

    @Test
    public void aFavoriteIsSavedListedOpenedAndDeleted() throws Exception {
        FeedCanvas canvas = startWithTwoChannels();
        // Opens the first channel and then its first entry.
        Host.keys(canvas, FIRE, FIRE);
        Record entry = canvas.currentEntry;
        Host.menu(canvas, "收藏此条目");
        assertEquals("条目成功保存到快讯收藏", Host.field(canvas, "statusMessage"));
        Host.keys(canvas, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);  // close the message, back twice
        assertEquals(1, canvas.state);

        // UP from the first row wraps to the last row, the favorites slot, which opens state 5.
        Host.keys(canvas, UP, FIRE);    // the last row of the channel list
        assertEquals(5, canvas.state);
        Vector favorites = (Vector) Host.field(canvas, "favoriteList");
        assertEquals(1, favorites.size());
        // Compared by title text, which holds whether or not the favorite is the same object as
        // the entry.
        assertEquals(entry.title.text, ((Record) favorites.elementAt(0)).title.text);
        Host.paint(canvas);
        Host.keys(canvas, FIRE);
        assertEquals(6, canvas.state);
        assertEquals(entry.subtitle.text, canvas.currentFavorite.subtitle.text);
        Host.paint(canvas);

        // Deletes the only favorite, which is highlighted.
        Host.keys(canvas, RIGHT_SOFT, LEFT_SOFT);   // back to the list, 删除
        assertEquals(5, canvas.state);
        // Deleting the last favorite leaves favoriteList null rather than empty, and the stored
        // count at 0.
        assertNull(Host.field(canvas, "favoriteList"));
        assertEquals(0, DataStore.getFavoriteCount());
        Host.keys(canvas, DOWN, UP);    // nothing to move through in the emptied list
        // Keys in the emptied list must neither throw nor leave state 5.
        assertEquals(5, canvas.state);
    }

    @Test
    public void downScrollsALongEntryUntilItsLastLineIsAboveTheCommandBar() throws Exception {
        Host.start();
        storeChannel("a", "甲");
        // Forty sentences make a summary far taller than a 320-pixel screen.
        StringBuilder summary = new StringBuilder();
        for (int i = 1; i <= 40; i++) {
            summary.append("第").append(i).append("句：今天的新闻讲了城市里的天气、交通和许多别的事情。");
        }
        // feedId a puts this entry under channel a, next to a1 to a3.
        Record longEntry = new Record("长文", summary.toString(), "a4", "etti");
        longEntry.feedId = "a";
        assertTrue(DataStore.addEntry(longEntry));
        // Restarts so the canvas loads the added entry.
        FeedCanvas canvas = restart().mainCanvas;
        Host.keys(canvas, FIRE, FIRE);
        // Its place among the entries is not assumed; RIGHT steps until it is current.
        while (!"长文".equals(canvas.currentEntry.title.text)) {
            Host.keys(canvas, RIGHT);
        }
        int offset;
        // Paints and presses DOWN until scrollOffset stops changing, which is where scrolling
        // ends.
        do {    // Down reads where the last paint ended
            offset = (Integer) Host.field(canvas, "scrollOffset");
            Host.paint(canvas);
            Host.keys(canvas, DOWN);
        } while ((Integer) Host.field(canvas, "scrollOffset") != offset);
        // A negative offset beyond five lines shows the text really scrolled.
        assertTrue("longer than the screen", offset < -5 * UiFonts.fontHeight);

        // A 240 by 320 image is painted into so its pixels can be read; 320 - 28 is the top of the
        // 28-pixel command bar.
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        int end = (Integer) Host.field(canvas, "drawY");    // one line below the last line laid out
        int top = end - UiFonts.fontHeight;
        // The last line must lie wholly between the title bar and the command bar.
        assertTrue(top >= (Integer) Host.field(canvas, "titleHeight") && end <= 320 - 28);
        int[] lastLine = new int[240 * UiFonts.fontHeight];
        // Reads fontHeight rows of 240 pixels, the band of the last line.
        screen.getRGB(lastLine, 0, 240, 0, top, 240, UiFonts.fontHeight);
        int white = 0;
        for (int pixel : lastLine) {
            // The mask counts pixels whose red, green and blue are each at least 192, as white
            // text gives.
            white += (pixel & 0xc0c0c0) == 0xc0c0c0 ? 1 : 0;   // white text on the dark background
        }
        assertTrue("the last line is drawn", white > 0);
    }

    @Test
    public void deleteRemovesTheHighlightedFavorite() throws Exception {
        FeedCanvas canvas = startWithTwoChannels();
        Host.keys(canvas, FIRE, FIRE);
        Host.menu(canvas, "收藏此条目");
        // Closes the message, moves to the next entry and favorites it too.
        Host.keys(canvas, RIGHT_SOFT, RIGHT);
        Host.menu(canvas, "收藏此条目");
        // Closes the message, backs out to the channel list and opens the favorites slot.
        Host.keys(canvas, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, UP, FIRE);
        Vector favorites = (Vector) Host.field(canvas, "favoriteList");
        // The first row's id is kept; DOWN then highlights the second row, which LEFT_SOFT
        // deletes.
        String first = ((Record) favorites.elementAt(0)).id;
        Host.keys(canvas, DOWN, LEFT_SOFT);
        favorites = (Vector) Host.field(canvas, "favoriteList");
        assertEquals(1, favorites.size());
        // Only the highlighted row is removed; the first one stays.
        assertEquals(first, ((Record) favorites.elementAt(0)).id);
    }

    @Test
    public void aFavoriteFitsInTheFileRecordStore() throws Exception {
        // the file record store always reports 1 MiB free
        FeedCanvas canvas = startWithTwoChannels("--rms", "file");
        Host.keys(canvas, FIRE, FIRE);
        Host.menu(canvas, "收藏此条目");
        assertEquals("条目成功保存到快讯收藏", Host.field(canvas, "statusMessage"));
        assertEquals(1, DataStore.getFavoriteCount());
    }

    @Test
    public void aChannelWithoutEntriesOpensAnEmptyList() throws Exception {
        Host.start();
        storeChannel("a", "甲");
        Item empty = new Item("c", "丙", "丙频道", 0, "ftti");
        empty.meta.anchor = "";
        assertTrue(DataStore.saveFeed(empty));
        FeedCanvas canvas = restart().mainCanvas;
        // DOWN moves the highlight until channel c is at channelIndex, whatever its place among
        // the stored channels.
        while (!"c".equals(((Item) canvas.channels.elementAt(canvas.channelIndex)).meta.id)) {
            Host.keys(canvas, DOWN);
        }
        Host.keys(canvas, FIRE);
        assertEquals(2, canvas.state);
        assertEquals(0, canvas.entryCount);
        Host.paint(canvas);
        // FIRE on an empty list stays in state 2 instead of opening an entry.
        Host.keys(canvas, FIRE);
        assertEquals(2, canvas.state);
        // Channels can still be switched from the empty list, from c to a and back.
        Host.keys(canvas, RIGHT);
        assertEquals("a", canvas.currentChannel.meta.id);
        Host.keys(canvas, LEFT);
        assertEquals("c", canvas.currentChannel.meta.id);
    }

    @Test
    public void theBoxFilterAveragesAlphaAsAnUnsignedByte() {
        Host.start();
        // opaque white above, opaque and transparent white below: rows average to 255 and 127
        int[] pixels = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF};
        // The 2x2 alphas 255, 255, 255 and 0 give rows of 255 and 127, and (255 + 127) / 2 = 191.
        int[] scaled = new int[1];
        ImageScaler.scale(Image.createRGBImage(pixels, 2, 2, true), 1, 1, 1).getRGB(scaled, 0, 1, 0, 0, 1, 1);
        // The unsigned shift reads the top byte as 0 to 255; the pixel in hex is the failure
        // message.
        assertEquals(Integer.toHexString(scaled[0]), 191, scaled[0] >>> 24);
    }

    @Test
    public void helpGoesBackToTheScreenItWasOpenedFrom() throws Exception {
        FeedCanvas canvas = startWithTwoChannels();
        Host.keys(canvas, FIRE);
        Item channel = canvas.currentChannel;
        // Help is opened from the entry list, state 2.
        Host.menu(canvas, "帮助");
        assertEquals(4, canvas.state);
        Host.paint(canvas);
        // Leaving help returns to the entry list with the same channel, not to the channel list.
        Host.keys(canvas, RIGHT_SOFT);
        assertEquals(2, canvas.state);
        assertSame(channel, canvas.currentChannel);
    }

    @Test
    public void closingEndsTheMidletAndStopsTheBanner() throws Exception {
        DCDMIDlet midlet = Host.start();
        // startApp sets monitor only when standbyOn is true, so the test waits up to 3000 ms for
        // it.
        Host.await("the banner", 3000, () -> midlet.monitor != null);
        // The banner's thread, read by field name from the idle item.
        Thread bannerWorker = (Thread) Host.field(midlet.monitor, "worker");
        // Closing must clear monitor, end the banner thread within 2000 ms and end the MIDlet.
        Host.menu(midlet.mainCanvas, "关闭快讯");
        assertNull(midlet.monitor);
        bannerWorker.join(2000);
        assertFalse(bannerWorker.isAlive());
        // notifyDestroyed: the emulator has dropped the MIDlet's context
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    /** Host.restart, and waits until the canvas is on screen (MicroEmulator sets it current after showNotify). */
    private static DCDMIDlet restart() throws Exception {
        DCDMIDlet midlet = Host.restart();
        // Polls up to 3000 ms, as the restarted canvas may not be current at once.
        Host.await("the canvas on screen", 3000, () -> midlet.display.getCurrent() == midlet.mainCanvas);
        return midlet;
    }

    /** Two stored channels of three unread entries each (a: a1..a3, b: b1..b3), shown by a new start. */
    private static FeedCanvas startWithTwoChannels(String... emulatorArgs) throws Exception {
        Host.start(emulatorArgs);
        storeChannel("a", "甲");
        storeChannel("b", "乙");
        return restart().mainCanvas;
    }

    private static void storeChannel(String id, String name) {
        // Each channel gets its third entry's id as anchor (a3 for a), then three entries, such as
        // 甲1 to 甲3 with ids a1 to a3, tied to it by feedId.
        Item feed = new Item(id, name, name + "频道", 0, "ftti");
        feed.meta.anchor = id + "3";
        assertTrue(DataStore.saveFeed(feed));
        for (int i = 1; i <= 3; i++) {
            Record entry = new Record(name + i, name + i + "的摘要", id + i, "etti");
            entry.feedId = id;
            assertTrue(DataStore.addEntry(entry));
        }
    }
}
