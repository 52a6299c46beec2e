/*
 * Runs a background loop that downloads a feed document over HTTP, parses it into feeds and
 * entries, fetches their images, and writes the result through DataStore before telling the canvas
 * to reload. run wakes every 20 seconds and decides from syncMode, the canvas display mode and two
 * timers whether to call performSync. performSync dispatches to one of four request variants that
 * differ only in request-type header and path. Each variant opens the single static connection,
 * sets headers before opening the input stream, reads the body into data via readStream, and
 * closes the connection before parsing, so the image fetches made while applying feeds can reuse
 * that connection and buffer. Parsing is a hand-written pull loop over XmlReader in which
 * feed-meta tags create the table entries that later feed tags fill. A success returns to TTL
 * mode, and a failure grows a retry delay that is capped at one hour.
 */
package com.zenmerel.sync;

import com.zenmerel.dcd.element.Caption;
import com.zenmerel.dcd.element.Item;
import com.zenmerel.dcd.element.ItemList;
import com.zenmerel.dcd.element.Link;
import com.zenmerel.dcd.element.Marker;
import com.zenmerel.dcd.element.Note;
import com.zenmerel.dcd.element.Picture;
import com.zenmerel.dcd.element.Record;
import com.zenmerel.dcd.element.Summary;
import com.zenmerel.dcd.element.Tag;
import com.zenmerel.dcd.util.Constants;
import com.zenmerel.dcd.util.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Meant to run on its own thread. The connection, streams, canvas and global meta fields are
 * static, so they are shared by every instance.
 */
public class SyncWorker implements Runnable {
    /**
     * Minimum time in milliseconds between successful syncs in TTL mode. Every place that sets it
     * from a stored or server value raises anything below 600000 (ten minutes) to 600000. An
     * unparsable value also falls back to 600000.
     */
    private static int ttlMillis = 600000;
    /**
     * The one HTTP connection used by every request. openDirect and openViaProxy assign it and
     * closeConnection nulls it, so requests must run one after another and each must be closed
     * before the next opens.
     */
    private static HttpConnection connection = null;
    private static InputStream inputStream = null;
    private static OutputStream outputStream = null;
    /**
     * Response body of the latest request, filled by readStream. parseSyncXml and fetchContent
     * each consume it and set it back to null, and fetchContent overwrites it.
     */
    private byte data[];
    /**
     * Milliseconds counted by run in 20000 steps since the last reset. It is compared with
     * retryDelayMillis after a failure and with ttlMillis after a success.
     */
    private int elapsedMillis;
    /**
     * Wait before retrying after a failed sync. It grows by 300000 per failure up to 3600000, and
     * returns to 0 on success or on a new request.
     */
    private int retryDelayMillis;
    /**
     * Anchor sent in X-DP-Global-Sync-Anchor. It is loaded from stored meta, replaced by the
     * response header and again by a global-meta tag, and saved together with globalTtl after a
     * parse that leaves both non-null.
     */
    public static String globalAnchor = null;
    /**
     * TTL text from stored meta or a global-meta tag; parseSyncXml and the constructor parse it
     * into ttlMillis.
     */
    public static String globalTtl = null;
    private String contentType = null;
    /**
     * Static, so every instance uses the canvas passed to the most recent constructor for
     * channels, display mode and reloads.
     */
    private static FeedCanvas canvas;
    /**
     * True while a syncBy method runs, including parsing and image downloads. While it is set,
     * requestSync and requestServerSync do nothing and each syncBy method returns false at once.
     */
    private boolean syncing;
    /**
     * Set by requestSync or requestServerSync. run consumes it on its next 20-second tick, but
     * only if isSyncAllowed holds at that moment.
     */
    private boolean syncRequested;
    /**
     * Selects the request in performSync: 1 sim, 2 TTL, 3 manual, 4 server. It starts at 2 and
     * returns to 2 after any success. A failed sync leaves the failed mode in place, so the retry
     * repeats it.
     */
    private int syncMode;
    /**
     * When set before run starts, the first sync uses mode 1 instead of the TTL check.
     */
    protected boolean simSync;
    /**
     * Path requested by syncByServer, set from a URL by requestServerSync.
     */
    private String serverPath;

    /**
     * Starts in TTL mode and restores the global anchor and TTL saved by an earlier parse. The
     * stored Link carries the anchor in label and the TTL text in url, the same order parseSyncXml
     * saves them in.
     */
    public SyncWorker(FeedCanvas feedCanvas) {
        this.elapsedMillis = 0;
        this.retryDelayMillis = 0;
        this.syncing = false;
        this.syncRequested = false;
        this.syncMode = 0x2;
        this.simSync = false;
        this.serverPath = "/content/refresh";
        canvas = feedCanvas;
        Link meta = DataStore.loadGlobalMeta();
        if (meta != null) {
            globalAnchor = meta.label;
            globalTtl = meta.url;
            try {
                ttlMillis = Integer.parseInt(globalTtl);
                // A stored TTL of "300000" becomes 600000, while "900000" is kept as is.
                if (ttlMillis < 600000) {
                    ttlMillis = 600000;
                }
            }
            catch (NumberFormatException ex) {
                ttlMillis = 600000;
            }
        }
    }

    /**
     * Each failed sync adds five minutes: 300000 after the first failure, 600000 after the second,
     * reaching the 3600000 cap after twelve failures.
     */
    private void increaseRetryDelay() {
        this.retryDelayMillis += 300000;
        if (this.retryDelayMillis > 3600000) {
            this.retryDelayMillis = 3600000;
        }
    }

    /**
     * Called on success and on each new request, so a fresh request neither waits out an earlier
     * failure's delay nor sees a stale elapsed time.
     */
    private void resetTimers() {
        this.elapsedMillis = 0;
        this.retryDelayMillis = 0;
    }

    /**
     * 读取地址设置（系统属性），未设置时使用原有地址
     */
    protected static String setting(final String name, final String literal) {
        final String value = System.getProperty(name);
        return value != null ? value : literal;
    }

    /**
     * The sim, TTL and manual syncs and url-based image fetches all go to this fixed host and
     * path.
     */
    private boolean connectDefault() {
        return this.connect(setting("dcd.server", "203.0.113.10"), "/content/refresh");
    }

    // The first two attempts go through the WAP gateway, the later ones connect directly.
    private boolean connect(String host, String path) {
        // A missing leading slash is added so the path joins the URL, e.g. "x" becomes "/x".
        if (path != null && !path.startsWith("/")) {
            path = "/" + path;
        }
        // Attempts 1 and 2 call openViaProxy. From attempt 3 the condition is true without calling
        // it, so attempts 3 and 4 call openDirect. After the fourth failure attempt reaches 5 and
        // the method gives up, which makes at most four tries with 300 ms pauses between them.
        int attempt = 1;
        while (attempt > 2 || !openViaProxy(host, path)) {
            if (attempt > 2 && openDirect(host, path)) {
                return true;
            }
            if (++attempt >= 5) {
                return false;
            }
            try {
                Thread.sleep(300L);
            }
            catch (InterruptedException ex) {
                continue;
            }
        }
        return true;
    }

    /**
     * Opens for reading, and timeout exceptions are requested. Port 80 is always used. Any
     * exception yields false.
     */
    private static boolean openDirect(String host, String path) {
        try {
            connection = (HttpConnection)Connector.open("http://" + host + ":" + "80" + path, Connector.READ, true);
            if (connection == null) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Connects to the gateway address with the path only, and names the real host and port 80 in
     * X-Online-Host.
     */
    private static boolean openViaProxy(String host, String path) {
        try {
            connection = (HttpConnection)Connector.open("http://" + setting("dcd.gateway", "10.0.0.172") + path, Connector.READ, true);
            if (connection == null) {
                return false;
            }
            connection.setRequestProperty("X-Online-Host", host + ":" + "80");
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Streams are closed before the connection. The finally block clears all three fields even if
     * a close throws, so the next request starts from null fields.
     */
    private static void closeConnection() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception e) {
        }
        finally {
            inputStream = null;
            outputStream = null;
            connection = null;
        }
    }

    /**
     * True only when the system property exists and equals "460", ignoring case.
     */
    private static boolean isCmccOperator() {
        String s = System.getProperty("com.sonyericsson.net.cmcc");
        if (s != null && s.equalsIgnoreCase("460")) {
            return true;
        }
        return false;
    }

    /**
     * TTL mode depends on canvas.connectMode: 0 allows, 1 blocks, 2 allows only when
     * isCmccOperator holds, and other values block. Sim, manual and server modes are always
     * allowed, so a pending request or a retry in those modes runs whatever the connect mode.
     */
    private boolean isSyncAllowed() {
        if (this.syncMode == 2) {
            switch (canvas.connectMode) {
            case 0: {
                return true;
            }
            case 1: {
                return false;
            }
            case 2: {
                return isCmccOperator();
            }
            default: {
                return false;
            }
            }
        } else {
            if (this.syncMode == 1 || this.syncMode == 4 || this.syncMode == 3) {
                return true;
            }
            return false;
        }
    }

    /**
     * Only modes 2 and 3 are accepted; other values are ignored, as are calls while a sync runs.
     * The request is picked up on run's next 20-second tick. The return in case 2 and the break in
     * case 3 have the same effect.
     */
    protected final synchronized void requestSync(int mode) {
        if (!this.syncing) {
            switch (mode) {
            case 2: {
                this.syncMode = 2;
                this.syncRequested = true;
                this.resetTimers();
                return;
            }
            case 3: {
                this.syncMode = 3;
                this.syncRequested = true;
                this.resetTimers();
                break;
            }
            default: {
                break;
            }
            }
        }
    }

    /**
     * Keeps only the path of the given URL, because syncByServer always connects to the fixed
     * host. A null or empty string, or a call during a sync, does nothing.
     */
    protected final synchronized void requestServerSync(String s) {
        if (this.syncing || s == null || s.length() <= 0) {
            return;
        }
        int hostStart = s.indexOf("//");
        if (hostStart == -1) {
            hostStart = 0;
        } else {
            hostStart += 2;
        }
        final int pathStart;
        if ((pathStart = s.indexOf("/", hostStart + 1)) == -1) {
            this.serverPath = "/content/refresh";
        } else {
            this.serverPath = s.substring(pathStart);
        }
        this.syncMode = 4;
        this.syncRequested = true;
        this.resetTimers();
    }

    /**
     * A success in any mode returns to TTL mode with cleared timers, unless a new request is
     * pending. A failure keeps the mode and lengthens the retry delay. An unknown mode counts as a
     * failure.
     */
    private boolean performSync() {
        boolean b = false;
        switch (this.syncMode) {
        case 1: {
            b = this.syncBySim();
            break;
        }
        case 2: {
            b = this.syncByTtl();
            break;
        }
        case 3: {
            b = this.syncByManual();
            break;
        }
        case 4: {
            b = this.syncByServer();
            break;
        }
        default: {
            b = false;
            break;
        }
        }
        if (b) {
            // A request made once the sync had cleared syncing keeps its mode for the next tick.
            synchronized (this) {
                if (!this.syncRequested) {
                    this.syncMode = 2;
                    this.resetTimers();
                }
            }
        } else {
            this.increaseRetryDelay();
        }
        return b;
    }

    /**
     * Never returns. One sync is attempted at once, then every 20 seconds the loop decides whether
     * to sync again.
     */
    public void run() {
        this.syncing = false;
        boolean synced = false;
        // With simSync the first sync runs without any check. Otherwise a TTL sync runs only if
        // isSyncAllowed holds.
        if (this.simSync) {
            this.syncMode = 1;
            synced = this.performSync();
        } else {
            this.syncMode = 2;
            if (this.isSyncAllowed()) {
                synced = this.performSync();
            }
        }
        // Each tick first serves a pending request. After a failure it retries once elapsedMillis
        // reaches retryDelayMillis. After a success it syncs again once elapsedMillis reaches
        // ttlMillis. After one failure the delay is 300000, so the retry comes on the fifteenth
        // tick (15 × 20000).
        while (true) {
            try {
                Thread.sleep(20000L);
                this.elapsedMillis += 20000;
            }
            catch (InterruptedException ex) {}
            if (this.isSyncAllowed()) {
                if (this.syncRequested) {
                    this.syncRequested = false;
                    synced = this.performSync();
                } else if (!synced) {
                    // With retryDelayMillis still 0, for example when the first sync was not
                    // allowed, this fires on the first allowed tick.
                    if (this.elapsedMillis >= this.retryDelayMillis) {
                        // Zeroed before the attempt so the next retry delay is measured from this
                        // attempt.
                        this.elapsedMillis = 0;
                        synced = this.performSync();
                    }
                } else if (this.elapsedMillis >= ttlMillis) {
                    this.elapsedMillis = 0;
                    synced = this.performSync();
                }
            }
        }
    }

    // Reads the whole stream one byte at a time, growing the buffer block by block, and keeps it in data.
    private void readStream(final InputStream stream, final int blockSize) throws IOException {
        // merged and previous hold all the full blocks read so far, and block holds the block
        // being filled.
        byte[] merged = null;
        byte[] previous = null;
        int blocks = 0;
        int total = 0;
        final byte[] block = new byte[blockSize];
        boolean done = false;
        do {
            ++blocks;
            // read is also the length asked of each read call, so after a successful one-byte read
            // the next call asks for one byte again. A result of 0 or -1 ends the block.
            int read = 1;
            int pos = 0;
            while (read > 0 && pos < blockSize) {
                read = stream.read(block, pos, read);
                // pos and total also count the last, unsuccessful read, which is why the copies
                // below subtract one.
                ++pos;
                ++total;
            }
            // With blockSize 1024 and a 1500-byte stream, the first block fills (pos 1024, total
            // 1024) and goes to merged. The second block reads 476 bytes plus one failed read, so
            // pos is 477 and total is 1501. data then gets 1500 bytes: 1024 from merged, then 476
            // from block. An empty stream gives a zero-length array.
            if (pos < blockSize || read <= 0) {
                this.data = new byte[total - 1];
                // Only one block was read, so block alone holds the bytes. A stream of exactly
                // 1024 bytes takes the other branch instead, with a zero-byte copy from block.
                if (total <= blockSize) {
                    System.arraycopy(block, 0, this.data, 0, total - 1);
                } else {
                    System.arraycopy(merged, 0, this.data, 0, (blocks - 1) * blockSize);
                    System.arraycopy(block, 0, this.data, (blocks - 1) * blockSize, pos - 1);
                }
                done = true;
            } else {
                // Each full block reallocates merged one block larger and copies the earlier
                // blocks from previous, so every extra 1024 bytes costs a copy of everything read
                // so far.
                merged = new byte[blocks * blockSize];
                if (total > blockSize) {
                    System.arraycopy(previous, 0, merged, 0, (blocks - 1) * blockSize);
                }
                System.arraycopy(block, 0, merged, (blocks - 1) * blockSize, blockSize);
                previous = merged;
            }
        } while (!done);
    }

    /**
     * Must run after connecting and before openInputStream, since HttpConnection takes the request
     * method and properties only before the request is sent. An IOException leaves whatever was
     * set. No sync anchors are sent in this request.
     */
    private static void setSimHeaders() {
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-DP-RequestType", "sim");
            connection.setRequestProperty("User-Agent", Constants.userAgent);
            connection.setRequestProperty("Version", "1.0.0.0");
        }
        catch (IOException ex) {}
    }

    /**
     * Guards on syncing, connects, sets headers, and reads the body when the Content-Type is the
     * expected XML type. It then closes the connection and parses. Returns true only when the
     * connection and read succeed and parseSyncXml gets data.
     */
    private boolean syncBySim() {
        if (this.syncing) {
            return false;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        new StringBuffer().append("syncBySIM Start:").append(currentTimeMillis).append("\n").toString();
        this.syncing = true;
        boolean b = true;
        this.data = null;
        try {
            if (this.connectDefault()) {
                setSimHeaders();
                inputStream = connection.openInputStream();
                this.contentType = connection.getHeaderField("Content-Type");
                // A different or missing Content-Type leaves data null, so parseSyncXml returns
                // false and the sync counts as a failure.
                if (this.contentType != null && this.contentType.equalsIgnoreCase("application/dcd.xml") && inputStream != null) {
                    this.data = null;
                    this.readStream(inputStream, 1024);
                }
            } else {
                b = false;
            }
        }
        catch (Exception ex) {
            b = false;
            this.data = null;
            new StringBuffer().append("syncBySIM error").append(ex.toString()).append("\n").toString();
        }
        finally {
            // Closed before parsing because applying feeds calls fetchContent, which opens the
            // same static connection.
            closeConnection();
        }
        if (b) {
            b = this.parseSyncXml("sim");
        }
        final long currentTimeMillis2 = System.currentTimeMillis();
        new StringBuffer().append("syncBySIM End:").append(currentTimeMillis2).append("\n").toString();
        new StringBuffer().append("syncBySIM End:").append(currentTimeMillis2 - currentTimeMillis).append("ms\n").toString();
        // Cleared only after parsing and applying, so requests made while images download are
        // still ignored.
        this.syncing = false;
        System.gc();
        return b;
    }

    /**
     * Same headers as setManualHeaders and setServerHeaders except the request type "ttl". The
     * anchors come from globalAnchor and the canvas channels.
     */
    private void setTtlHeaders() {
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-DP-RequestType", "ttl");
            connection.setRequestProperty("User-Agent", Constants.userAgent);
            connection.setRequestProperty("Version", "1.0.0.0");
            connection.setRequestProperty("X-DP-Global-Sync-Anchor", globalAnchor);
            connection.setRequestProperty("X-DP-Sync-Anchor", buildSyncAnchors());
        }
        catch (IOException ex) {
            new StringBuffer().append("setSyncByTTL error:").append(ex.toString()).append("\n").toString();
        }
    }

    // Builds "id=anchor,id=anchor" from the channels shown on the canvas.
    private static String buildSyncAnchors() {
        // Channels A with anchor x and B with anchor y give "A=x,B=y". A channel missing its id or
        // anchor is left out, and no usable channel gives "".
        final StringBuffer sb = new StringBuffer();
        if (canvas.channels != null) {
            for (int i = 0; i < canvas.channels.size(); ++i) {
                final Item item = (Item)canvas.channels.elementAt(i);
                if (item.meta != null && item.meta.id != null && item.meta.anchor != null) {
                    sb.append(item.meta.id).append("=").append(item.meta.anchor).append(",");
                }
            }
        }
        // Removes the comma left after the last pair.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Differs from syncBySim by reading the global anchor from the response and parsing as "ttl".
     * Parsing as "ttl" also removes channels missing from the response.
     */
    private boolean syncByTtl() {
        if (this.syncing) {
            return false;
        }
        this.syncing = true;
        boolean b = true;
        this.data = null;
        final long currentTimeMillis = System.currentTimeMillis();
        new StringBuffer().append("syncByTTL Start:").append(currentTimeMillis).append("\n").toString();
        try {
            if (this.connectDefault()) {
                this.setTtlHeaders();
                inputStream = connection.openInputStream();
                this.contentType = connection.getHeaderField("Content-Type");
                // Overwritten even when the header is absent, which leaves null. A global-meta tag
                // in the body may replace it again during parsing.
                globalAnchor = connection.getHeaderField("X-DP-Global-Sync-Anchor");
                if (this.contentType != null && this.contentType.equalsIgnoreCase("application/dcd.xml") && inputStream != null) {
                    this.data = null;
                    this.readStream(inputStream, 1024);
                }
            } else {
                b = false;
            }
        }
        catch (Exception ex) {
            b = false;
            this.data = null;
            new StringBuffer().append("syncByTTL error:").append(ex.toString()).append("\n").toString();
        }
        finally {
            closeConnection();
        }
        if (b) {
            b = this.parseSyncXml("ttl");
        }
        final long currentTimeMillis2 = System.currentTimeMillis();
        new StringBuffer().append("syncByTTL End:").append(currentTimeMillis2).append("\n").toString();
        new StringBuffer().append("syncByTTL End:").append(currentTimeMillis2 - currentTimeMillis).append("ms\n").toString();
        this.syncing = false;
        System.gc();
        return b;
    }

    private void setManualHeaders() {
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-DP-RequestType", "man");
            connection.setRequestProperty("User-Agent", Constants.userAgent);
            connection.setRequestProperty("Version", "1.0.0.0");
            connection.setRequestProperty("X-DP-Global-Sync-Anchor", globalAnchor);
            connection.setRequestProperty("X-DP-Sync-Anchor", buildSyncAnchors());
        }
        catch (IOException ex) {
            new StringBuffer().append("setSyncByMan error:").append(ex.toString()).append("\n").toString();
        }
    }

    /**
     * Same flow as syncByTtl with request type "man". It runs after requestSync(3), and
     * isSyncAllowed is always true for this mode.
     */
    private boolean syncByManual() {
        if (this.syncing) {
            return false;
        }
        this.syncing = true;
        boolean b = true;
        this.data = null;
        final long currentTimeMillis = System.currentTimeMillis();
        new StringBuffer().append("syncByMan Start:").append(currentTimeMillis).append("\n").toString();
        try {
            if (this.connectDefault()) {
                this.setManualHeaders();
                inputStream = connection.openInputStream();
                this.contentType = connection.getHeaderField("Content-Type");
                globalAnchor = connection.getHeaderField("X-DP-Global-Sync-Anchor");
                if (this.contentType != null && this.contentType.equalsIgnoreCase("application/dcd.xml") && inputStream != null) {
                    this.data = null;
                    this.readStream(inputStream, 1024);
                }
            } else {
                b = false;
            }
        }
        catch (Exception ex) {
            b = false;
            this.data = null;
            new StringBuffer().append("syncByMan error:").append(ex.toString()).append("\n").toString();
        }
        finally {
            closeConnection();
        }
        if (b) {
            b = this.parseSyncXml("man");
        }
        this.syncing = false;
        final long currentTimeMillis2 = System.currentTimeMillis();
        new StringBuffer().append("syncByMan End:").append(currentTimeMillis2).append("\n").toString();
        new StringBuffer().append("syncByMan End:").append(currentTimeMillis2 - currentTimeMillis).append("ms\n").toString();
        System.gc();
        return b;
    }

    private void setServerHeaders() {
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-DP-RequestType", "svr");
            connection.setRequestProperty("User-Agent", Constants.userAgent);
            connection.setRequestProperty("Version", "1.0.0.0");
            connection.setRequestProperty("X-DP-Global-Sync-Anchor", globalAnchor);
            connection.setRequestProperty("X-DP-Sync-Anchor", buildSyncAnchors());
        }
        catch (IOException ex) {
            new StringBuffer().append("setSyncBySvr error:").append(ex.toString()).append("\n").toString();
        }
    }

    /**
     * Same flow as syncByTtl, but requests serverPath on the fixed host. A failure keeps mode 4,
     * so retries reuse the same path.
     */
    private boolean syncByServer() {
        if (this.syncing) {
            return false;
        }
        this.syncing = true;
        boolean b = true;
        this.data = null;
        try {
            if (this.connect(setting("dcd.server", "203.0.113.10"), this.serverPath)) {
                this.setServerHeaders();
                inputStream = connection.openInputStream();
                this.contentType = connection.getHeaderField("Content-Type");
                globalAnchor = connection.getHeaderField("X-DP-Global-Sync-Anchor");
                if (this.contentType != null && this.contentType.equalsIgnoreCase("application/dcd.xml") && inputStream != null) {
                    this.data = null;
                    this.readStream(inputStream, 1024);
                }
            } else {
                b = false;
            }
        }
        catch (Exception ex) {
            b = false;
            this.data = null;
            new StringBuffer().append("syncBySvr error:").append(ex.toString()).append("\n").toString();
        }
        finally {
            closeConnection();
        }
        if (b) {
            b = this.parseSyncXml("svr");
        }
        this.syncing = false;
        System.gc();
        return b;
    }

    /**
     * Used for image requests, where the request id names the content. An IOException leaves
     * whatever headers were already set.
     */
    private static void setContentHeaders(final String requestId, final String requestType) {
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", Constants.userAgent);
            connection.setRequestProperty("X-DP-Request-Id", requestId);
            connection.setRequestProperty("X-DP-RequestType", requestType);
            connection.setRequestProperty("Version", "1.0.0.0");
        }
        catch (IOException ex) {
            new StringBuffer().append("[").append(SyncWorker.class).append("]setImageContent error:").append(ex.toString()).toString();
        }
    }

    /**
     * A non-empty contentId is requested from the default host as "data2", and the reply is decoded by
     * extractImageData. Otherwise a non-empty href is fetched as "data3" and
     * loaded as it is when the reply's Content-Type is an image type. Errors are swallowed and the
     * connection is always closed. The picture is reset only when an empty body arrives.
     */
    private void fetchContent(Picture p) {
        try {
            if (p.contentId != null && !p.contentId.trim().equals("")) {
                if (this.connectDefault()) {
                    setContentHeaders(p.contentId, "data2");
                    inputStream = connection.openInputStream();
                    this.contentType = connection.getHeaderField("Content-Type");
                    connection.getHeaderField("X-DP-nextURI");
                    if (inputStream != null) {
                        this.data = null;
                        this.readStream(inputStream, 1024);
                        if (this.data != null && this.data.length > 0) {
                            this.extractImageData(p);
                            this.data = null;
                        } else {
                            p.reset();
                        }
                    }
                }
            } else if (p.href != null && !p.href.trim().equals("")) {
                int hostStart;
                if ((hostStart = p.href.indexOf("//")) == -1) {
                    hostStart = 0;
                } else {
                    hostStart += 2;
                }
                final int pathStart = p.href.indexOf("/", hostStart + 1);
                if (this.connect(p.href.substring(hostStart, pathStart), p.href.substring(pathStart))) {
                    setContentHeaders(p.contentId, "data3");
                    inputStream = connection.openInputStream();
                    this.contentType = connection.getHeaderField("Content-Type");
                    connection.getHeaderField("X-DP-nextURI");
                    if (mimeKind(this.contentType) == 1 && inputStream != null) {
                        this.data = null;
                        this.readStream(inputStream, 1024);
                        if (this.data != null && this.data.length > 0) {
                            p.loadImage(this.data);
                            this.data = null;
                        } else {
                            p.reset();
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            new StringBuffer().append("getImageContent error:").append(ex.toString()).append("\n").toString();
        }
        finally {
            closeConnection();
        }
        System.gc();
    }

    // Walks the CRLF-separated header lines, picks up Content-Length and hands that many body bytes to the picture.
    private void extractImageData(final Picture picture) {
        // A missing body resets the picture. If the loop below never finds a body, the picture is
        // left untouched.
        if (this.data == null) {
            picture.reset();
            return;
        }
        int lineStart = 0;
        int i = 0;
        int contentLength = 0;
        while (i < this.data.length - 1) {
            // For "Content-Length: 4\r\n\r\nABCD\r\n" (27 bytes), the CRLF at 17 ends the header
            // line, so contentLength becomes 4 and lineStart moves to 19. The CRLF at 19 ends an
            // empty line, so lineStart moves to 21. The CRLF at 25 ends a non-empty line with
            // contentLength set, so bytes 21 to 24, "ABCD", are loaded.
            if (this.data[i] == 13 && this.data[i + 1] == 10) {
                final int lineEnd = i;
                // Once a length is known, the first later non-empty line marks the body start. A
                // length larger than the bytes left resets the picture instead.
                if (lineEnd > lineStart && contentLength > 0) {
                    if (contentLength > this.data.length - lineStart) {
                        picture.reset();
                        return;
                    }
                    final byte[] body = new byte[contentLength];
                    System.arraycopy(this.data, lineStart, body, 0, body.length);
                    picture.loadImage(body);
                    return;
                }
                // Lines longer than 100 bytes are never read as headers.
                if (lineEnd > lineStart && lineEnd - lineStart <= 100) {
                    final byte[] line = new byte[lineEnd - lineStart];
                    System.arraycopy(this.data, lineStart, line, 0, line.length);
                    final String header;
                    // The line is lowered first, so the header name matches in any case. The value
                    // after the colon is trimmed, and an unparsable value leaves contentLength
                    // unchanged.
                    if ((header = new String(line).trim().toLowerCase()).startsWith("content-length")) {
                        try {
                            contentLength = Integer.parseInt(header.substring(header.indexOf(":") + 1).trim());
                        }
                        catch (Exception ex) {
                            new StringBuffer().append("[").append(SyncWorker.class).append("]getImageData(Content content):").append(ex.toString()).toString();
                        }
                    }
                }
                lineStart = i + 2;
            }
            ++i;
        }
    }

    /**
     * Returns true whenever data was present and parseXml did not throw, even if the parse
     * produced no table. Returns false when no body was read.
     */
    private boolean parseSyncXml(final String type) {
        new StringBuffer().append("parseSyncXML start:").append(type).append("\n").toString();
        new StringBuffer().append("des=").append(this.data).append("\n").toString();
        if (this.data != null) {
            new StringBuffer().append("des=").append(this.data.length).append("\n").toString();
            final ByteArrayInputStream stream = new ByteArrayInputStream(this.data);
            Hashtable feeds;
            try {
                feeds = parseXml(stream);
            }
            catch (Exception ex) {
                return false;
            }
            try {
                stream.close();
            }
            catch (IOException ex) {}
            // Cleared before applying because fetchContent reuses data for image bodies.
            this.data = null;
            // A global-meta ttl of "1200000" sets ttlMillis to 1200000 and is stored with the
            // anchor. "60000" is raised to 600000 but still stored as the text "60000". An
            // unparsable ttl is not stored.
            if (SyncWorker.globalTtl != null && SyncWorker.globalAnchor != null) {
                try {
                    ttlMillis = Integer.parseInt(SyncWorker.globalTtl);
                    if (ttlMillis < 600000) {
                        ttlMillis = 600000;
                    }
                    new StringBuffer().append("totalTTL=").append(ttlMillis).toString();
                    DataStore.saveGlobalMeta(new Link(SyncWorker.globalAnchor, SyncWorker.globalTtl));
                }
                catch (NumberFormatException ex) {
                    ttlMillis = 600000;
                }
            }
            // Only sim data goes through applySimFeeds, which never deletes channels. The other
            // three types share applyFeeds.
            if (type.equals("sim")) {
                this.applySimFeeds(feeds);
            } else if (type.equals("ttl")) {
                this.applyFeeds(feeds);
            } else if (type.equals("man")) {
                this.applyFeeds(feeds);
            } else if (type.equals("svr")) {
                this.applyFeeds(feeds);
            }
            return true;
        }
        return false;
    }

    /**
     * For each parsed feed, fetches or blanks its picture and stores up to ten entries with their
     * images. The feed is saved when at least one entry was added. The canvas is reloaded once at
     * the end if any save succeeded.
     */
    private void applySimFeeds(final Hashtable hashtable) {
        boolean changed = false;
        if (hashtable == null || hashtable.size() <= 0) {
            return;
        }
        final Enumeration elements = hashtable.elements();
        while (elements.hasMoreElements()) {
            final ItemList feed = (ItemList)elements.nextElement();
            // Missing or non-image pictures are replaced with an empty Picture, so
            // feed.item.picture is never null when entries copy its image below.
            if (feed.item.picture != null) {
                if (mimeKind(feed.item.picture.mimeType) == 1) {
                    this.fetchContent(feed.item.picture);
                } else {
                    feed.item.picture = new Picture();
                }
            } else {
                feed.item.picture = new Picture();
            }
            if (feed.items != null && feed.items.size() > 0) {
                int added = 0;
                int last;
                // at most ten entries, taken from the end of the list
                if ((last = feed.items.size()) > 10) {
                    last = 10 - 1;
                } else {
                    --last;
                }
                for (int i = last; i >= 0; --i) {
                    final Record entry = (Record)feed.items.elementAt(i);
                    // Every entry is tagged with its feed's id, which parseFeedMeta set as the
                    // meta id.
                    entry.feedId = feed.item.meta.id;
                    // Entries without an id or title are skipped and do not count.
                    if (entry.id != null && entry.title != null) {
                        if (entry.picture != null && mimeKind(entry.picture.mimeType) == 1) {
                            this.fetchContent(entry.picture);
                            // When the fetched picture reports isDefault, the feed's image is
                            // copied in.
                            if (entry.picture.isDefault) {
                                entry.picture.setImage(feed.item.picture.image);
                            }
                        } else {
                            entry.picture = new Picture();
                        }
                        // Only entries that DataStore.addEntry accepts count toward entryCount and
                        // toward saving the feed.
                        if (DataStore.addEntry(entry)) {
                            ++added;
                        }
                    }
                }
                feed.item.entryCount = added;
                if (added > 0) {
                    changed |= DataStore.saveFeed(feed.item);
                }
            }
        }
        // The reload and the idle item's reload flag are set once, after all feeds, and only when a
        // saveFeed returned true.
        if (changed) {
            SyncWorker.canvas.needsReload = true;
            SyncWorker.canvas.loadChannels();
            SyncWorker.canvas.repaint();
            if (SyncWorker.canvas.midlet.monitor != null) {
                SyncWorker.canvas.midlet.monitor.reloadRequested = true;
            }
        }
        hashtable.clear();
    }

    /**
     * Like applySimFeeds, but merges each feed with the canvas channel of the same id. Afterwards
     * it removes canvas channels whose id is absent from the response.
     */
    private void applyFeeds(final Hashtable hashtable) {
        boolean changed = false;
        if (hashtable == null || hashtable.size() <= 0) {
            return;
        }
        final Enumeration elements = hashtable.elements();
        final Vector feedIds = new Vector();
        while (elements.hasMoreElements()) {
            final ItemList feed = (ItemList)elements.nextElement();
            // Every feed with an id is recorded before any other check, so a feed that adds no
            // entries still keeps its channel.
            if (feed.item.meta != null && feed.item.meta.id != null) {
                feedIds.addElement(feed.item.meta.id);
            }
            // a feed with the id 0000000000 is only kept from being removed, not stored
            if (feed.item.meta == null || feed.item.meta.id == null || !feed.item.meta.id.equalsIgnoreCase("0000000000")) {
                if (feed.item.picture != null) {
                    if (mimeKind(feed.item.picture.mimeType) == 1) {
                        this.fetchContent(feed.item.picture);
                    } else {
                        feed.item.picture = new Picture();
                    }
                } else {
                    feed.item.picture = new Picture();
                }
                if (feed.items != null && feed.items.size() > 0) {
                    int added = 0;
                    int last;
                    if ((last = feed.items.size()) > 10) {
                        last = 10 - 1;
                    } else {
                        --last;
                    }
                    for (int i = last; i >= 0; --i) {
                        final Record entry = (Record)feed.items.elementAt(i);
                        entry.feedId = feed.item.meta.id;
                        if (entry.id != null && entry.title != null) {
                            if (entry.picture != null && mimeKind(entry.picture.mimeType) == 1) {
                                this.fetchContent(entry.picture);
                                if (entry.picture.isDefault) {
                                    entry.picture.setImage(feed.item.picture.image);
                                }
                            } else {
                                entry.picture = new Picture();
                            }
                            if (DataStore.addEntry(entry)) {
                                ++added;
                            }
                        }
                    }
                    feed.item.entryCount = added;
                    // Only a feed that added entries replaces the stored channel: the old feed
                    // record is deleted and the new one saved with the combined entryCount.
                    if (added > 0) {
                        if (SyncWorker.canvas.channels != null) {
                            for (int j = 0; j < SyncWorker.canvas.channels.size(); ++j) {
                                final Item channel = (Item)SyncWorker.canvas.channels.elementAt(j);
                                if (channel != null && channel.meta != null && channel.meta.id != null && channel.meta.id.equalsIgnoreCase(feed.item.meta.id)) {
                                    DataStore.deleteFeed(channel.recordId);
                                    // 4 new entries on an old entryCount of 8 give excess 2. With 8
                                    // stored entries, first is 6, so indices 7 and 6 are deleted
                                    // and entryCount becomes 10. With 3 new entries on an old
                                    // entryCount of 5, it is simply 8.
                                    if (added + channel.entryCount > 10) {
                                        feed.item.entryCount = 10;
                                        final Vector storedEntries;
                                        if ((storedEntries = (Vector)SyncWorker.canvas.entriesByChannel.get(channel.meta.id)) != null) {
                                            final int excess = added + channel.entryCount - 10;
                                            new StringBuffer().append(channel.meta.id).append("=").append(excess).toString();
                                            int first;
                                            // An excess equal to or larger than the stored count
                                            // deletes every stored entry.
                                            if (excess < storedEntries.size()) {
                                                first = storedEntries.size() - excess;
                                            } else {
                                                first = 0;
                                            }
                                            // drop the oldest stored entries so that at most ten remain
                                            for (int k = storedEntries.size() - 1; k >= first; --k) {
                                                final Record stale = (Record)storedEntries.elementAt(k);
                                                if (stale != null) {
                                                    final boolean deleteEntry = DataStore.deleteEntry(stale.recordId);
                                                    new StringBuffer().append("deleteEntry:").append(deleteEntry).toString();
                                                }
                                            }
                                        }
                                        // Only the first channel with a matching id is merged.
                                        break;
                                    }
                                    feed.item.entryCount = added + channel.entryCount;
                                    break;
                                }
                            }
                        }
                        // Saved whether or not a matching channel existed. A new id is saved with
                        // entryCount added.
                        changed |= DataStore.saveFeed(feed.item);
                    }
                }
            }
        }
        // channels missing from the response are removed with their entries
        for (int l = 0; SyncWorker.canvas.channels != null && l < SyncWorker.canvas.channels.size(); ++l) {
            final Item s = (Item)SyncWorker.canvas.channels.elementAt(l);
            if (s != null && s.meta != null && s.meta.id != null && !feedIds.contains(s.meta.id)) {
                final Vector storedEntries;
                if ((storedEntries = (Vector)SyncWorker.canvas.entriesByChannel.get(s.meta.id)) != null && storedEntries.size() > 0) {
                    // The stored entries' record ids are gathered so entries and feed are deleted in
                    // one call. A null record leaves 0 in its slot.
                    final int[] entryIds = new int[storedEntries.size()];
                    for (int n4 = 0; n4 < storedEntries.size(); ++n4) {
                        final Record stored = (Record)storedEntries.elementAt(n4);
                        if (stored != null) {
                            entryIds[n4] = stored.recordId;
                        }
                    }
                    changed |= DataStore.deleteEntriesAndFeed(s.recordId, entryIds);
                } else {
                    // With no stored entries, only the feed record is deleted.
                    changed |= DataStore.deleteFeed(s.recordId);
                }
            }
        }
        if (changed) {
            SyncWorker.canvas.needsReload = true;
            SyncWorker.canvas.loadChannels();
            SyncWorker.canvas.repaint();
            if (SyncWorker.canvas.midlet.monitor != null) {
                SyncWorker.canvas.midlet.monitor.reloadRequested = true;
            }
        }
        hashtable.clear();
    }

    /**
     * Returns a table of ItemList keyed by ctxt-id. It returns null when the reader cannot start,
     * a read fails, or any global-meta, feed-meta or feed tag is rejected, so one bad tag discards
     * the whole response. The loop returns on event 1 and only handles event 2, where it checks
     * the tag name.
     */
    private static Hashtable parseXml(final ByteArrayInputStream in) {
        XmlReader xmlReader;
        try {
            xmlReader = new XmlReader(in);
        }
        catch (IOException ex) {
            return null;
        }
        Hashtable feeds = new Hashtable();
        while (true) {
            int n;
            try {
                n = xmlReader.next();
            }
            catch (IOException ex) {
                new StringBuffer().append("XML error1:").append(ex.toString()).toString();
                feeds.clear();
                return null;
            }
            if (n == 1) {
                return feeds;
            }
            if (n != 2) {
                continue;
            }
            String tagName;
            // Other start tags are ignored, but their children are still seen by this loop.
            if ((tagName = xmlReader.getTagName()) != null && tagName.equals("global-meta")) {
                if (parseGlobalMeta(xmlReader)) {
                    continue;
                }
                feeds.clear();
                feeds = null;
            } else if (tagName != null && tagName.equals("feed-meta")) {
                if (parseFeedMeta(xmlReader, feeds)) {
                    continue;
                }
                feeds.clear();
                feeds = null;
            } else {
                if (tagName == null || !tagName.equals("feed") || parseFeed(xmlReader, feeds)) {
                    continue;
                }
                feeds.clear();
                feeds = null;
            }
            return feeds;
        }
    }

    /**
     * Reads attributes of the current start tag. An absent or blank anchor or ttl clears the
     * stored value, so a global-meta tag without ttl stops parseSyncXml from updating the TTL.
     * Returns true for any non-null reader.
     */
    private static boolean parseGlobalMeta(final XmlReader xmlReader) {
        if (xmlReader == null) {
            return false;
        }
        String attribute;
        if (hasText(attribute = xmlReader.getAttribute("anchor"))) {
            SyncWorker.globalAnchor = attribute;
        } else {
            SyncWorker.globalAnchor = null;
        }
        if (hasText(attribute = xmlReader.getAttribute("ttl"))) {
            SyncWorker.globalTtl = attribute;
        } else {
            SyncWorker.globalTtl = null;
        }
        hasText(xmlReader.getAttribute("server-time"));
        return true;
    }

    /**
     * Only a non-blank ctxt-id is accepted. It becomes the table key and the feed's meta id, and
     * the anchor attribute is kept as the meta anchor. A tag without ctxt-id rejects the
     * whole parse, and a repeated id replaces the earlier entry.
     */
    private static boolean parseFeedMeta(final XmlReader xmlReader, final Hashtable hashtable) {
        if (xmlReader == null || hashtable == null) {
            return false;
        }
        String attribute;
        if (hasText(attribute = xmlReader.getAttribute("ctxt-id"))) {
            final Item item = new Item();
            item.meta = new Caption(attribute);
            String anchor;
            if (hasText(anchor = xmlReader.getAttribute("anchor"))) {
                item.meta.anchor = anchor;
            }
            hasText(xmlReader.getAttribute("target"));
            hasText(xmlReader.getAttribute("charge"));
            if (hasText(item.meta.id)) {
                hashtable.put(item.meta.id, new ItemList(item));
            }
            return true;
        }
        return false;
    }

    /**
     * Fills the ItemList that feed-meta created for this ctxt-id from the feed's children, until
     * the closing feed tag or the document end. An unknown or missing id consumes the feed up to
     * its closing tag and returns false. An entry without ctxt-id also returns false, and both
     * cases discard the whole parse.
     */
    private static boolean parseFeed(final XmlReader xmlReader, final Hashtable hashtable) {
        if (xmlReader == null || hashtable == null) {
            return false;
        }
        boolean ok = true;
        String attribute = xmlReader.getAttribute("ctxt-id");
        int next = 0;
        // set when the last read event still has to be handled
        boolean eof = false;
        if (hasText(attribute)) {
            final ItemList itemList = (ItemList)hashtable.get(attribute);
            if (itemList != null && itemList.item != null) {
                if (hasText(attribute = xmlReader.getAttribute("feed-type"))) {
                    itemList.item.feedType = attribute;
                }
                while (true) {
                    try {
                        if (!eof) {
                            next = xmlReader.next();
                        }
                    }
                    catch (IOException ex) {
                        // A read error or early document end returns what was parsed so far as
                        // success.
                        return ok;
                    }
                    if (eof) {
                        eof = false;
                    }
                    if (next == 1) {
                        return ok;
                    }
                    final String tagName = xmlReader.getTagName();
                    if (next == 3 && tagName != null && tagName.equals("feed")) {
                        return ok;
                    }
                    if (next != 2) {
                        continue;
                    }
                    // The feed's title text is stored in item.title, while item.meta keeps the id
                    // and anchor from feed-meta.
                    if (tagName != null && tagName.equals("title")) {
                        try {
                            next = xmlReader.next();
                        }
                        catch (IOException ex) {
                            return ok;
                        }
                        // When the next event is not text, for example an empty title, the event
                        // just read is handled on the next pass instead of being lost.
                        if (next != 4 || xmlReader.getText() == null) {
                            eof = true;
                        } else {
                            if (itemList.item.title == null) {
                                itemList.item.title = new Note();
                            }
                            itemList.item.title.text = xmlReader.getText();
                        }
                    } else if (tagName != null && tagName.equals("summary")) {
                        try {
                            next = xmlReader.next();
                        }
                        catch (IOException ex) {
                            return ok;
                        }
                        if (next != 4 || xmlReader.getText() == null) {
                            eof = true;
                        } else {
                            if (itemList.item.summary == null) {
                                itemList.item.summary = new Summary();
                            }
                            itemList.item.summary.text = xmlReader.getText();
                        }
                    } else if (tagName != null && tagName.equals("link")) {
                        // A link without href is ignored. A later link replaces the href of an
                        // earlier one, and its title goes into tag.label.
                        if (hasText(attribute = xmlReader.getAttribute("href"))) {
                            if (itemList.item.tag == null) {
                                itemList.item.tag = new Tag(attribute);
                            } else {
                                itemList.item.tag.url = attribute;
                            }
                            if (hasText(attribute = xmlReader.getAttribute("title"))) {
                                itemList.item.tag.label = attribute;
                            }
                            hasText(xmlReader.getAttribute("type"));
                            hasText(xmlReader.getAttribute("rel"));
                        }
                    } else if (tagName != null && tagName.equals("content")) {
                        // The content ctxt-id becomes picture.contentId, type becomes mimeType
                        // (checked by mimeKind before any fetch), and href stays href. A later content
                        // tag overwrites these fields on the same Picture.
                        if (hasText(attribute = xmlReader.getAttribute("ctxt-id"))) {
                            if (itemList.item.picture == null) {
                                itemList.item.picture = new Picture(attribute);
                            } else {
                                itemList.item.picture.contentId = attribute;
                            }
                            hasText(xmlReader.getAttribute("name"));
                            String type;
                            if (hasText(type = xmlReader.getAttribute("type"))) {
                                itemList.item.picture.mimeType = type;
                            }
                            hasText(xmlReader.getAttribute("mode"));
                            String href;
                            if (hasText(href = xmlReader.getAttribute("href"))) {
                                itemList.item.picture.href = href;
                            }
                            hasText(xmlReader.getAttribute("autoplay"));
                        }
                    } else if (tagName != null && tagName.equals("entry") && !(ok = parseEntry(xmlReader, itemList))) {
                        break;
                    }
                }
                return ok;
            }
            int event;
            String name;
            do {
                try {
                    event = xmlReader.next();
                }
                catch (IOException ex) {
                    return false;
                }
                if (event == 1) {
                    return false;
                }
                name = xmlReader.getTagName();
            } while (event != 3 || name == null || !name.equals("feed"));
            return false;
        }
        int event;
        String name;
        do {
            try {
                event = xmlReader.next();
            }
            catch (IOException ex) {
                return false;
            }
            if (event == 1) {
                return false;
            }
            name = xmlReader.getTagName();
        } while (event != 3 || name == null || !name.equals("feed"));
        return false;
    }

    /**
     * Builds one Record from an entry tag and appends it to itemList.items only when the closing
     * entry tag is reached. A document end or read error returns true without adding it. A missing
     * ctxt-id skips to the closing entry tag and returns false.
     */
    private static boolean parseEntry(final XmlReader xmlReader, final ItemList itemList) {
        if (xmlReader == null || itemList == null) {
            return false;
        }
        String attribute = xmlReader.getAttribute("ctxt-id");
        int next = 0;
        if (hasText(attribute)) {
            if (itemList.items == null) {
                itemList.items = new Vector();
            }
            final Record record = new Record();
            record.id = attribute;
            String entryType;
            if (hasText(entryType = xmlReader.getAttribute("entry-type"))) {
                record.entryType = entryType;
            }
            boolean eof = false;
            while (true) {
                try {
                    if (!eof) {
                        next = xmlReader.next();
                    }
                }
                catch (IOException ex) {
                    return true;
                }
                if (eof) {
                    eof = false;
                }
                if (next == 1) {
                    return true;
                }
                final String tagName = xmlReader.getTagName();
                if (next == 3 && tagName != null && tagName.equals("entry")) {
                    break;
                }
                if (next != 2) {
                    continue;
                }
                // The entry's title text goes to record.title and its summary text to
                // record.subtitle.
                if (tagName != null && tagName.equals("title")) {
                    try {
                        next = xmlReader.next();
                    }
                    catch (IOException ex) {
                        return true;
                    }
                    if (next != 4 || xmlReader.getText() == null) {
                        eof = true;
                    } else {
                        if (record.title == null) {
                            record.title = new Note();
                        }
                        record.title.text = xmlReader.getText();
                    }
                } else if (tagName != null && tagName.equals("summary")) {
                    try {
                        next = xmlReader.next();
                    }
                    catch (IOException ex) {
                        return true;
                    }
                    if (next != 4 || xmlReader.getText() == null) {
                        eof = true;
                    } else {
                        if (record.subtitle == null) {
                            record.subtitle = new Summary();
                        }
                        record.subtitle.text = xmlReader.getText();
                    }
                } else if (tagName != null && tagName.equals("link")) {
                    // Unlike a feed, an entry keeps every link with an href, in order, in
                    // record.links.
                    if (hasText(attribute = xmlReader.getAttribute("href"))) {
                        if (record.links == null) {
                            record.links = new Vector();
                        }
                        final Tag tag = new Tag(attribute);
                        if (hasText(attribute = xmlReader.getAttribute("title"))) {
                            tag.label = attribute;
                        }
                        hasText(xmlReader.getAttribute("type"));
                        hasText(xmlReader.getAttribute("rel"));
                        if (tag.url != null) {
                            record.links.addElement(tag);
                        }
                    }
                } else if (tagName != null && tagName.equals("content")) {
                    if (hasText(attribute = xmlReader.getAttribute("ctxt-id"))) {
                        if (record.picture == null) {
                            record.picture = new Picture(attribute);
                        } else {
                            record.picture.contentId = attribute;
                        }
                        hasText(xmlReader.getAttribute("name"));
                        String type;
                        if (hasText(type = xmlReader.getAttribute("type"))) {
                            record.picture.mimeType = type;
                        }
                        hasText(xmlReader.getAttribute("mode"));
                        String href;
                        if (hasText(href = xmlReader.getAttribute("href"))) {
                            record.picture.href = href;
                        }
                        hasText(xmlReader.getAttribute("autoplay"));
                    }
                } else if (tagName != null && tagName.equals("author")) {
                    // parseAuthor consumes the author subtree, so its children are not read as
                    // entry fields here.
                    parseAuthor(xmlReader, record);
                }
            }
            itemList.items.addElement(record);
            return true;
        }
        int event;
        String name;
        do {
            try {
                event = xmlReader.next();
            }
            catch (IOException ex) {
                return false;
            }
            if (event == 1) {
                return false;
            }
            name = xmlReader.getTagName();
        } while (event != 3 || name == null || !name.equals("entry"));
        return false;
    }

    /**
     * Reads events up to the closing author tag or the document end. A name, url or email child
     * with text makes sure record.author exists. Returns true for any non-null arguments.
     */
    private static boolean parseAuthor(final XmlReader xmlReader, final Record record) {
        if (xmlReader == null || record == null) {
            return false;
        }
        int next = 0;
        boolean eof = false;
        while (true) {
            try {
                if (!eof) {
                    next = xmlReader.next();
                }
            }
            catch (IOException ex) {
                return true;
            }
            if (eof) {
                eof = false;
            }
            if (next == 1) {
                return true;
            }
            final String tagName = xmlReader.getTagName();
            if (next == 3 && tagName != null && tagName.equals("author")) {
                break;
            }
            if (next != 2) {
                continue;
            }
            if (tagName != null && tagName.equals("name")) {
                try {
                    next = xmlReader.next();
                }
                catch (IOException ex) {
                    return true;
                }
                // Same handling as in parseFeed: when no text follows, the event just read is
                // reprocessed on the next pass.
                if (next != 4 || xmlReader.getText() == null) {
                    eof = true;
                } else {
                    if (record.author == null) {
                        record.author = new Marker();
                    }
                }
            } else if (tagName != null && tagName.equals("url")) {
                try {
                    next = xmlReader.next();
                }
                catch (IOException ex) {
                    return true;
                }
                if (next != 4 || xmlReader.getText() == null) {
                    eof = true;
                } else {
                    if (record.author == null) {
                        record.author = new Marker();
                    }
                }
            } else if (tagName != null && tagName.equals("email")) {
                try {
                    next = xmlReader.next();
                }
                catch (IOException ex) {
                    return true;
                }
                if (next != 4 || xmlReader.getText() == null) {
                    eof = true;
                } else {
                    if (record.author == null) {
                        record.author = new Marker();
                    }
                }
            }
        }
        return true;
    }

    /**
     * True only for a non-null string with at least one non-whitespace character, so "  " counts
     * as empty.
     */
    private static boolean hasText(final String s) {
        if (s != null && !s.trim().equals("")) {
            return true;
        }
        return false;
    }

    // 1 = image, 2 = audio, 3 = video, 0 = other
    private static int mimeKind(final String s) {
        if (s != null && !s.trim().equals("")) {
            // An exact match ignoring case, so a type with parameters such as "image/png; x" gives
            // 0. Only kind 1 leads to a fetch in this class.
            if (s.equalsIgnoreCase("image/gif") || s.equalsIgnoreCase("image/jpeg") || s.equalsIgnoreCase("image/png")) {
                return 1;
            }
            if (s.equalsIgnoreCase("audio/midi") || s.equalsIgnoreCase("audio/amr") || s.equalsIgnoreCase("audio/x-amr") || s.equalsIgnoreCase("audio/mp3") || s.equalsIgnoreCase("audio/mpeg") || s.equalsIgnoreCase("audio/aac") || s.equalsIgnoreCase("audio/x-m4a") || s.equalsIgnoreCase("audio/x-m4p") || s.equalsIgnoreCase("audio/x-m4b")) {
                return 2;
            }
            if (s.equalsIgnoreCase("video/3gpp") || s.equalsIgnoreCase("video/3gpp2")) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Inverse of mimeTypeOf for the three image types: "image/png" maps to 101, "image/gif" to 102
     * and "image/jpeg" to 103, and anything else to 0. Matching ignores case, so "IMAGE/PNG" gives
     * 101 and maps back as "image/png".
     */
    protected static int mimeCode(final String s) {
        if (s != null && !s.trim().equals("")) {
            if (s.equalsIgnoreCase("image/gif")) {
                return 102;
            }
            if (s.equalsIgnoreCase("image/jpeg")) {
                return 103;
            }
            if (s.equalsIgnoreCase("image/png")) {
                return 101;
            }
        }
        return 0;
    }

    /**
     * Unknown codes, including the 0 that mimeCode returns for other types, give null.
     */
    protected static String mimeTypeOf(final int n) {
        switch (n) {
        case 101: {
            return "image/png";
        }
        case 102: {
            return "image/gif";
        }
        case 103: {
            return "image/jpeg";
        }
        default: {
            return null;
        }
        }
    }
}
