/*
 * Tests SyncWorker end to end against the DCD server, which serves copies of `stubs/dcd-data` from
 * a per-test folder, and unit-tests its parsing and scheduling rules. Most steps call SyncWorker's
 * private methods and fields by reflection from the test thread. `startSynced` first waits for the
 * first sync to finish and for the worker to return to ttl mode, so a direct `performSync` call
 * does not overlap a sync the worker started. The server's channel files are edited between syncs
 * by appending entries or deleting a file. The server's request log, captured from stdout, shows
 * which sync type and pictures were requested.
 */
package com.zenmerel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenmerel.dcd.element.Item;
import com.zenmerel.dcd.element.ItemList;
import com.zenmerel.dcd.element.Link;
import com.zenmerel.dcd.element.Record;

import dcdserver.DcdServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The sync jobs end to end against the DCD server stand-in, and the rules they rest on. */
public class SyncWorkerTest {

    /**
     * A new folder per test, so server files changed by one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the server logs ("GET <path> host=... type=<type> [id=<picture>]"), from setUp on. */
    private Host.Stdout log;
    private File data;
    private DcdServer server;

    @Before
    public void setUp() throws Exception {
        // Capture starts before the server does, so all of its request lines are in the log.
        log = new Host.Stdout();
        data = tmp.newFolder("data");
        server = Host.serve(data);
    }

    @After
    public void tearDown() {
        // The server is stopped before stdout is restored, so its last lines are still captured.
        server.stop();
        log.restore();
    }

    @Test
    public void firstStartFillsTheChannelListFromTheServer() throws Exception {
        FeedCanvas canvas = startSynced();
        // Three channels, each with its three sample entries, all unread and all with a fetched
        // picture.
        assertEquals(4, canvas.channelCount); // three channels and the favorites slot
        for (Object o : canvas.channels) {
            Item channel = (Item) o;
            assertEquals(3, channel.unreadCount);
            assertEquals(3, channel.entryCount);
            assertFalse(channel.picture.isDefault);
            assertTrue(channel.picture.data.length > 0);
            for (Object e : entries(canvas, channel.meta.id)) {
                Record entry = (Record) e;
                assertFalse(entry.picture.isDefault);
                assertTrue(entry.picture.data.length > 0);
            }
        }
        // The channel order the canvas keeps. `buildSyncAnchors` follows the same order (sports,
        // news, finance).
        assertEquals("[体育, 新闻, 财经]", titles(canvas));
        // The canvas's entries are listed newest first.
        assertEquals("[news-3, news-2, news-1]", codes(canvas, "news"));
        assertEquals("图书馆延长夜间开放时间", ((Record) entries(canvas, "news").elementAt(0)).title.text);
    }

    @Test
    public void laterSyncAddsOnlyNewEntriesKeepsTenAndDropsRemovedChannels() throws Exception {
        FeedCanvas canvas = startSynced();
        // One new news entry (news-4). The next call adds eight sports entries, 4 to 11, which
        // makes 11 sports entries.
        append("news", 4, 4);
        append("sports", 4, 11);
        // Deleting the file removes the finance channel from the server.
        assertTrue(new File(data, "finance.txt").delete());
        // Clears the log so only this sync's requests are checked.
        log.reset();
        assertTrue(performSync(canvas)); // the worker is back in ttl mode after the first sync
        assertTrue(log(), log().contains("type=ttl"));
        assertEquals("[体育, 新闻]", titles(canvas));
        assertNull(entries(canvas, "finance"));
        assertEquals("[news-4, news-3, news-2, news-1]", codes(canvas, "news"));
        Item sports = (Item) canvas.channels.elementAt(0);
        // 11 sports entries are cut to 10: the oldest, sports-1, is dropped, leaving sports-2 to
        // sports-11, all unread.
        assertEquals(10, sports.entryCount);
        assertEquals(10, sports.unreadCount);
        assertEquals("[sports-11, sports-10, sports-9, sports-8, sports-7, sports-6, sports-5, sports-4, sports-3, sports-2]",
                codes(canvas, "sports"));
    }

    @Test
    public void refreshShowsTheNoticeAndRunsAManualSyncOnTheNextTick() throws Exception {
        final FeedCanvas canvas = startSynced();
        append("news", 4, 4);
        log.reset();
        Host.menu(canvas, "刷新");
        // The notice is set at once by the menu action, before any sync runs.
        assertEquals("正在更新内容,请稍候...", Host.field(canvas, "statusMessage"));
        // Up to 25 seconds, because the manual sync waits for the worker's next 20-second tick.
        Host.await("the manual sync on the worker's 20-second tick", 25000,
                () -> codes(canvas, "news").startsWith("[news-4,"));
        assertTrue(log(), log().contains("type=man"));
    }

    @Test
    public void serverRequestSyncsThePathOfItsUrl() throws Exception {
        FeedCanvas canvas = startSynced();
        append("news", 4, 4);
        SyncWorker worker = canvas.actions.helper;
        // A server push names the URL to fetch; the worker records it and switches `syncMode` to
        // 4.
        worker.requestServerSync("http://127.0.0.1/push/news?id=7");
        assertEquals(4, Host.field(worker, "syncMode"));
        set(worker, "syncRequested", false); // run now instead of on the worker's next tick
        log.reset();
        assertTrue(performSync(canvas));
        // The path and query of the URL are requested as given. The logged host carries port 80
        // because the URL names no port.
        assertTrue(log(), log().contains("GET /push/news?id=7 host=127.0.0.1:80 type=svr"));
        assertEquals("[news-4, news-3, news-2, news-1]", codes(canvas, "news"));
    }

    @Test
    public void globalAnchorAndTtlAreSavedAndReadBackByANewWorker() throws Exception {
        // The static is cleared first, so a non-null anchor after the start must come from this
        // start's sync.
        SyncWorker.globalAnchor = null;
        FeedCanvas canvas = startSynced();
        String anchor = SyncWorker.globalAnchor;
        assertNotNull(anchor);
        // The global meta is stored as a Link: `label` holds the anchor and `url` holds the ttl in
        // milliseconds as text (600000 is ten minutes).
        Link saved = DataStore.loadGlobalMeta();
        assertEquals(anchor, saved.label);
        assertEquals("600000", saved.url);

        SyncWorker.globalAnchor = null;
        SyncWorker.globalTtl = null;
        set(null, "ttlMillis", Integer.MAX_VALUE);
        // The constructor reloads the global anchor and ttl from DataStore into the statics.
        new SyncWorker(canvas);
        assertEquals(anchor, SyncWorker.globalAnchor);
        assertEquals("600000", SyncWorker.globalTtl);
        assertEquals(600000, get(null, "ttlMillis"));
    }

    @Test
    public void neverConnectBlocksOnlyTheTimedSync() throws Exception {
        FeedCanvas canvas = startSynced();
        SyncWorker worker = canvas.actions.helper;
        Method allowed = method("isSyncAllowed");
        canvas.connectMode = 1; // 从不连接
        // After the first sync the worker is in ttl mode (2), the timed sync.
        assertEquals(2, Host.field(worker, "syncMode"));
        // With 从不连接 the timed sync is refused. The manual mode (3) is still allowed, and connect
        // mode 0 allows the timed sync again.
        assertFalse((Boolean) allowed.invoke(worker));
        set(worker, "syncMode", 3);
        assertTrue((Boolean) allowed.invoke(worker));
        set(worker, "syncMode", 2);
        canvas.connectMode = 0;
        assertTrue((Boolean) allowed.invoke(worker));
    }

    @Test
    public void aResponseIsRejectedWholeWhenAFeedOrFeedMetaLacksItsId() throws Exception {
        String meta = "<feed-meta ctxt-id=\"news\" anchor=\"news-1\"/>";
        String feed = "<feed ctxt-id=\"news\"><title>新闻</title>"
                + "<entry ctxt-id=\"news-1\" entry-type=\"etti\"><title>T</title></entry></feed>";
        // A well-formed response parses to a table keyed by channel id. Each value is an ItemList
        // with the feed and its entries.
        Hashtable table = parseXml("<dcd>" + meta + feed + "</dcd>");
        ItemList news = (ItemList) table.get("news");
        assertEquals("新闻", news.item.title.text);
        // The feed's anchor comes from its feed-meta.
        assertEquals("news-1", news.item.meta.anchor);
        assertEquals("news-1", ((Record) news.items.elementAt(0)).id);

        // With the feed's id changed to other, `parseXml` returns null for the whole response, not
        // a partial table.
        assertNull(parseXml("<dcd>" + meta + feed.replace("\"news\"", "\"other\"") + "</dcd>"));
        // A feed-meta without `ctxt-id` ahead of a valid pair also makes the whole result null.
        assertNull(parseXml("<dcd><feed-meta anchor=\"news-1\"/>" + meta + feed + "</dcd>"));
    }

    @Test
    public void textFollowedByAStartTagKeepsTheTag() throws Exception {
        // The text 要闻 sits directly before `<entry>`; the entry must still be parsed, with its own
        // title.
        Hashtable table = parseXml("<dcd><feed-meta ctxt-id=\"news\"/><feed ctxt-id=\"news\"><title>新闻</title>要闻"
                + "<entry ctxt-id=\"news-1\" entry-type=\"etti\"><title>T</title></entry></feed></dcd>");
        ItemList news = (ItemList) table.get("news");
        assertEquals("新闻", news.item.title.text);
        assertEquals("T", ((Record) news.items.elementAt(0)).title.text);
    }

    @Test
    public void aSyncEndsWhileTheCanvasHasNoChannelList() throws Exception {
        FeedCanvas canvas = startSynced();
        canvas.channels = null; // as while loadChannels replaces it
        assertTrue(performSync(canvas));
        // The sync still returns true and clears `syncing`, so later syncs are not blocked.
        assertFalse((Boolean) Host.field(canvas.actions.helper, "syncing"));
    }

    @Test
    public void anchorsHeaderListsTheStoredChannelsThatHaveAnAnchor() throws Exception {
        FeedCanvas canvas = startSynced();
        Method build = method("buildSyncAnchors");
        // The anchors header is `id=anchor` pairs, comma-joined in channel order; each anchor is
        // the channel's newest entry id.
        assertEquals("sports=sports-3,news=news-3,finance=finance-3", build.invoke(null));
        ((Item) canvas.channels.elementAt(1)).meta.anchor = null;
        assertEquals("sports=sports-3,finance=finance-3", build.invoke(null));
    }

    @Test
    public void eachFailedSyncLengthensTheRetryDelayUpToAnHour() throws Exception {
        FeedCanvas canvas = startSynced();
        SyncWorker worker = canvas.actions.helper;
        // With the server stopped, every sync below fails.
        server.stop();
        assertFalse(performSync(canvas));
        // The first failure sets a delay of 300000 ms (five minutes), and each further failure
        // doubles it: 600000.
        assertEquals(300000, Host.field(worker, "retryDelayMillis"));
        assertFalse(performSync(canvas));
        assertEquals(600000, Host.field(worker, "retryDelayMillis"));
        set(worker, "retryDelayMillis", 3500000);
        assertFalse(performSync(canvas));
        assertEquals(3600000, Host.field(worker, "retryDelayMillis"));
    }

    @Test
    public void onlyGifJpegAndPngPicturesAreFetched() throws Exception {
        FeedCanvas canvas = startSynced();
        // sports and finance are named so that applyFeeds keeps them
        Hashtable table = parseXml("<dcd><feed-meta ctxt-id=\"sports\"/><feed-meta ctxt-id=\"finance\"/>"
                + "<feed-meta ctxt-id=\"news\" anchor=\"news-5\"/>"
                + "<feed ctxt-id=\"news\" feed-type=\"ftti\"><title>新闻</title>"
                + "<entry ctxt-id=\"news-4\" entry-type=\"etti\"><title>A</title>"
                + "<content ctxt-id=\"news-4.bmp\" type=\"image/bmp\"/></entry>"
                + "<entry ctxt-id=\"news-5\" entry-type=\"etti\"><title>B</title>"
                + "<content ctxt-id=\"news-1.png\" type=\"image/png\"/></entry></feed></dcd>");
        // Clears the log so only the picture requests of `applyFeeds` are seen.
        log.reset();
        Method apply = method("applyFeeds", Hashtable.class);
        apply.invoke(canvas.actions.helper, table);
        // The BMP picture is never requested, while the PNG is fetched with `type=data2`.
        assertFalse(log(), log().contains("news-4.bmp"));
        assertTrue(log(), log().contains("type=data2 id=news-1.png"));
        Vector news = entries(canvas, "news");
        assertEquals("news-4", ((Record) news.elementAt(0)).id);
        // news-4 keeps the default picture because its BMP was skipped; the entry after it has a
        // fetched picture.
        assertTrue(((Record) news.elementAt(0)).picture.isDefault);
        assertFalse(((Record) news.elementAt(1)).picture.isDefault);
    }

    /**
     * A first start: waits until the sim sync has filled the list and the worker is back in ttl
     * mode (performSync sets it after the sync clears syncing), idle until its next tick.
     */
    private static FeedCanvas startSynced() throws InterruptedException {
        final DCDMIDlet midlet = Host.start();
        // Waits for three channels and for `syncMode` back at 2, the ttl mode.
        Host.await("the sim sync", 10000, () -> midlet.mainCanvas.channels != null
                && midlet.mainCanvas.channels.size() == 3
                && (Integer) Host.field(midlet.mainCanvas.actions.helper, "syncMode") == 2);
        return midlet.mainCanvas;
    }

    /** Appends entries ID-from .. ID-to (newest last) to the channel's file on the server. */
    private void append(String channel, int from, int to) throws Exception {
        // For example, `append("news", 4, 4)` writes `"\nentry: news-4\ntitle: 条目4\n"` at the end
        // of `news.txt`.
        StringBuilder s = new StringBuilder();
        for (int i = from; i <= to; i++) {
            s.append("\nentry: ").append(channel).append('-').append(i).append("\ntitle: 条目").append(i).append('\n');
        }
        Files.write(new File(data, channel + ".txt").toPath(), s.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
    }

    private String log() {
        return log.text();
    }

    private static boolean performSync(FeedCanvas canvas) throws Exception {
        // Runs one sync on the test thread and returns its result, true on success.
        return (Boolean) method("performSync").invoke(canvas.actions.helper);
    }

    private static Hashtable parseXml(String xml) throws Exception {
        // `parseXml` is static, so it is invoked with a null target.
        return (Hashtable) method("parseXml", ByteArrayInputStream.class)
                .invoke(null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Method method(String name, Class<?>... types) throws Exception {
        // Looks up a private SyncWorker method by name and parameter types and makes it callable.
        Method m = SyncWorker.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    private static Field field(String name) throws Exception {
        Field f = SyncWorker.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(SyncWorker worker, String name, Object value) throws Exception {
        // A null worker reaches static fields such as `ttlMillis`.
        field(name).set(worker, value);
    }

    private static Object get(SyncWorker worker, String name) throws Exception {
        return field(name).get(worker);
    }

    private static Vector entries(FeedCanvas canvas, String channel) {
        Hashtable table = canvas.entriesByChannel; // null for a moment while the canvas reloads
        return table == null ? null : (Vector) table.get(channel);
    }

    private static String titles(FeedCanvas canvas) {
        List<String> list = new ArrayList<>();
        for (Object o : canvas.channels) {
            list.add(((Item) o).title.text);
        }
        return list.toString();
    }

    private static String codes(FeedCanvas canvas, String channel) {
        List<String> list = new ArrayList<>();
        Vector entries = entries(canvas, channel);
        // A channel with no entry list gives `[]`.
        for (Object o : entries == null ? new Vector() : entries) {
            list.add(((Record) o).id);
        }
        return list.toString();
    }
}
