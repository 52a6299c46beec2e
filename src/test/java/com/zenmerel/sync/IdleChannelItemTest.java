/*
 * Tests the standby-screen banner (`midlet.monitor`) inside the emulator that Host starts. Most
 * tests do a first start so the memory record stores are empty, write channels and entries
 * straight through DataStore, then restart so the canvas and the banner load them. The banner's
 * private `entries` vector is read by reflection and compared by id or by identity. Standby steps
 * go through `Host.standby`, and painting and syncing happen on other threads, so those results
 * are polled with `Host.await` rather than asserted at once.
 */
package com.zenmerel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenmerel.dcd.element.Item;
import com.zenmerel.dcd.element.Record;

import dcdserver.DcdServer;

import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The standby-screen banner: what it lists, what it shows, and how it follows reads and syncs. */
public class IdleChannelItemTest {

    /**
     * A new folder for each test; only the sync test uses it, as the server's data directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theBannerListsEveryChannelsEntriesAndPublishesTheOneItPaints() throws Exception {
        DCDMIDlet midlet = startWithTwoChannels();
        IdleChannelItem banner = midlet.monitor;
        // Every stored entry of both channels is listed. The ids are sorted because the banner's
        // order is not part of the assertion.
        assertEquals(Arrays.asList("a1", "a2", "b1"), sorted(codes(banner)));
        Host.standby("standbyShown");
        // `savedEntry` is filled from another thread once `standbyShown` has let the banner paint,
        // so it is polled for up to three seconds.
        Host.await("a painted entry in savedEntry", 3000, () -> midlet.mainCanvas.savedEntry != null);
        Record shown = midlet.mainCanvas.savedEntry;
        // The check uses identity (`==`), not id equality: the published record must be the very
        // object the banner holds.
        assertTrue(entries(banner).stream().anyMatch(r -> r == shown));
    }

    @Test
    public void enterOnTheStandbyScreenOpensTheBannersEntry() throws Exception {
        DCDMIDlet midlet = startWithTwoChannels();
        FeedCanvas canvas = midlet.mainCanvas;
        Host.standby("standbyShown");
        Host.await("a painted entry in savedEntry", 3000, () -> canvas.savedEntry != null);
        String shown = canvas.savedEntry.id;
        Host.standby("keyPressed", KeyEvent.VK_ENTER);
        // State 3 is the entry's detail, the state FIRE on a channel and then FIRE on an entry
        // leads to.
        Host.await("the entry's detail", 3000, () -> canvas.state == 3);
        assertEquals(shown, canvas.currentEntry.id);
        // Opening the entry from the standby screen also clears the banner's private `visible`
        // flag.
        assertFalse((Boolean) Host.field(midlet.monitor, "visible"));
    }

    @Test
    public void openingAnEntryMarksItReadInTheBannerToo() {
        DCDMIDlet midlet = startWithTwoChannels();
        FeedCanvas canvas = midlet.mainCanvas;
        // As after a sync: the canvas reloads its lists, while the banner keeps its records until
        // its own reload, so only markRead can reach them.
        canvas.needsReload = true;
        // With `needsReload` set, `loadChannels` builds new Record objects for the canvas,
        // separate from those the banner already holds.
        canvas.loadChannels();
        // FIRE on the channel list, then FIRE on the entry list, opens the focused entry. The keys
        // run on the display's event thread.
        Host.keys(canvas, Host.FIRE, Host.FIRE);
        assertEquals(3, canvas.state);
        Record inBanner = entries(midlet.monitor).stream()
                .filter(r -> r.id.equals(canvas.currentEntry.id)).findFirst().get();
        // The two records are distinct objects, so the `read` flag on the banner's copy can only
        // have come from a mark-read matched by id.
        assertTrue(inBanner != canvas.currentEntry);
        assertTrue(inBanner.read);
    }

    @Test
    public void aSyncThatStoresNewEntriesReachesTheBannersNextRefresh() throws Exception {
        File data = tmp.newFolder("dcd-data");
        // `serve` sets `dcd.gateway` before `Host.start`, so the first sync of this start reaches
        // this server.
        DcdServer server = Host.serve(data);
        try {
            DCDMIDlet midlet = Host.start();
            IdleChannelItem banner = midlet.monitor;
            // the banner refreshes while the standby screen shows it
            Host.standby("standbyShown");
            // 9 is the three sample channels with three entries each. They arrive through the
            // first sync while the standby screen is shown.
            Host.await("the synced entries in the banner", 10000, () -> codes(banner).size() == 9);

            Files.write(new File(data, "news.txt").toPath(),
                    "\nentry: news-4\ntitle: 新条目\nsummary: 新摘要\n".getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
            // The manual sync that 刷新 requests, run now rather than at the worker's 20-second tick.
            SyncWorker helper = midlet.mainCanvas.actions.helper;
            // `syncMode` 3 is the manual mode. It is set directly because the test calls
            // `performSync` itself instead of waiting for the worker's tick.
            Field mode = SyncWorker.class.getDeclaredField("syncMode");
            mode.setAccessible(true);
            mode.setInt(helper, 3);
            Method performSync = SyncWorker.class.getDeclaredMethod("performSync");
            performSync.setAccessible(true);
            // `performSync` runs on the test thread and returns TRUE when the sync succeeded.
            assertEquals(Boolean.TRUE, performSync.invoke(helper));

            Host.await("the new entry in the banner", 8000, () -> codes(banner).contains("news-4"));
            // 9 old entries plus news-4 gives 10: the sync only added an entry and dropped none.
            assertEquals(10, codes(banner).size());
        } finally {
            // The server is stopped even when an assertion fails, so the next test can start its
            // own server.
            server.stop();
        }
    }

    @Test
    public void aPhoneWithoutALocaleGetsTheChineseTitle() throws Exception {
        Host.start();
        // `locale` is a static cache on IdleChannelItem. Clearing it makes the next banner read
        // `microedition.locale` again instead of reusing the first start's value.
        Field locale = IdleChannelItem.class.getDeclaredField("locale");
        locale.setAccessible(true);
        // `clearProperty` returns the previous value; the finally block puts it back for later
        // tests.
        String reported = System.clearProperty("microedition.locale");
        try {
            locale.set(null, null);
            // With no locale reported, the restarted banner's private title is the Chinese one.
            assertEquals("中国移动", Host.field(Host.restart().monitor, "title"));
        } finally {
            System.setProperty("microedition.locale", reported);
        }
    }

    @Test
    public void noBannerWhenTheStandbySettingIsOff() {
        Host.start();
        // The settings are saved with the standby display off before the restart, so the restarted
        // MIDlet reads them and builds no banner.
        DataStore.saveSettings(2, true, 1, false);
        assertNull(Host.restart().monitor);
    }

    /** A first start, two stored channels (a: a1, a2; b: b1), then a new start that shows them. */
    private static DCDMIDlet startWithTwoChannels() {
        // The first start comes before the stores are written, because it gives the empty memory
        // record stores the saves go into.
        Host.start();
        storeChannel("a", "甲", "a1", "a2");
        storeChannel("b", "乙", "b1");
        return Host.restart();
    }

    /**
     * The channel's name is reused for its description (e.g. 甲频道). Its anchor is its last entry
     * id, e.g. a2 for channel a.
     */
    private static void storeChannel(String id, String name, String... entryIds) {
        Item feed = new Item(id, name, name + "频道", 0, "ftti");
        feed.meta.anchor = entryIds[entryIds.length - 1];
        // Each save is asserted, so a failed write stops the test here rather than showing up
        // later as a missing banner entry.
        assertTrue(DataStore.saveFeed(feed));
        for (String entryId : entryIds) {
            // Title and summary are built from the id, e.g. a1标题 and a1摘要 for a1. `feedId` ties
            // the entry to its channel.
            Record entry = new Record(entryId + "标题", entryId + "摘要", entryId, "etti");
            entry.feedId = id;
            assertTrue(DataStore.addEntry(entry));
        }
    }

    private static List<Record> entries(IdleChannelItem banner) {
        List<Record> list = new ArrayList<>();
        // `Vector.toArray` copies the elements under the vector's lock, so the list is a snapshot
        // even while the banner's thread changes the vector.
        for (Object o : ((Vector) Host.field(banner, "entries")).toArray()) {
            list.add((Record) o);
        }
        return list;
    }

    private static List<String> codes(IdleChannelItem banner) {
        List<String> codes = new ArrayList<>();
        for (Record r : entries(banner)) {
            codes.add(r.id);
        }
        return codes;
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
