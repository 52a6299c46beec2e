/*
 * Stand-in for the operator's DCD content server and WAP gateway, for running and testing the
 * client on one machine. It is both at once: it answers every path, choosing by the
 * X-DP-RequestType header, and only logs X-Online-Host.
 *
 *   sim, ttl, man, svr  sync: 200, Content-Type application/dcd.xml, header
 *                       X-DP-Global-Sync-Anchor, body a UTF-8 document with a global-meta, then
 *                       for each channel a feed-meta and its feed with the entries the phone
 *                       lacks, newest first.
 *   data2               picture named by X-DP-Request-Id, framed as
 *                       "Content-Length: N\r\n\r\n" + N bytes + "\r\n"; 404 with no body when
 *                       unknown.
 *
 * Data folder (re-read on every request, so edits reach the phone at its next sync):
 *   - every file NAME.txt is one channel, whose id is NAME (letters, digits, '-', '_', '.');
 *     deleting the file removes the channel from the phone at its next ttl/man/svr sync;
 *   - the pictures (.png, .gif, .jpg) lie beside them; a picture's ctxt-id is its file name.
 * A channel file is UTF-8, one "key: value" per line; blank lines and lines starting with '#'
 * are skipped. The lines before the first "entry:" describe the channel, each "entry: ID" starts
 * an entry, and entries are listed OLDEST FIRST, so a new one is appended at the end:
 *
 *   title: 新闻
 *   summary: 每日要闻
 *   feed-type: ftti            (default ftti)
 *   image: news.png            (optional)
 *
 *   entry: news-1              (id unique in the channel, without ',' '=' or spaces)
 *   entry-type: etti           (default etti)
 *   title: ...
 *   summary: ...
 *   link: http://host/path 全文  (href, a space, then the title; any number of link lines)
 *   image: news-1.png          (optional)
 *
 * Entry filtering: the phone sends "channelId=anchor,..." in X-DP-Sync-Anchor, the anchor being
 * the id of the newest entry it has. A ttl, man or svr sync gets the entries after that id; a sim
 * sync, a channel the phone did not name, or an anchor no longer in the file gets all entries.
 *
 * Run: java dcdserver.DcdServer PORT DATA_FOLDER   (listens on 127.0.0.1)
 */
package dcdserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public final class DcdServer {
    /** Sent as the global-meta ttl, in milliseconds (the client's own minimum). */
    static final String TTL = "600000";

    private final HttpServer server;
    private final File dataDir;

    private DcdServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Starts serving dataDir on 127.0.0.1; port 0 picks a free port. */
    public static DcdServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final DcdServer dcd = new DcdServer(http, dataDir);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                dcd.handle(exchange);
            }
        });
        http.start();
        return dcd;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java dcdserver.DcdServer PORT DATA_FOLDER");
            System.exit(2);
        }
        DcdServer dcd = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("DCD stand-in on 127.0.0.1:" + dcd.getPort() + " serving "
                + new File(args[1]).getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String type = ex.getRequestHeaders().getFirst("X-DP-RequestType");
            String requestId = ex.getRequestHeaders().getFirst("X-DP-Request-Id");
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI()
                    + " host=" + ex.getRequestHeaders().getFirst("X-Online-Host")
                    + " type=" + type + (requestId != null ? " id=" + requestId : ""));
            if ("sim".equals(type) || "ttl".equals(type) || "man".equals(type) || "svr".equals(type)) {
                List<Channel> channels = readChannels();
                Map<String, String> anchors = "sim".equals(type) ? new HashMap<String, String>()
                        : parseAnchors(ex.getRequestHeaders().getFirst("X-DP-Sync-Anchor"));
                String global = globalAnchor();
                byte[] body = syncXml(channels, anchors, global).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/dcd.xml");
                ex.getResponseHeaders().set("X-DP-Global-Sync-Anchor", global);
                send(ex, 200, body);
            } else if ("data2".equals(type)) {
                File f = picture(requestId);
                if (f == null) {
                    send(ex, 404, null);
                    return;
                }
                byte[] bytes = Files.readAllBytes(f.toPath());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(("Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(bytes);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(ex, 200, out.toByteArray());
            } else {
                send(ex, 400, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    // ---- data folder ----

    static final class Channel {
        String id;
        String title = "";
        String summary = "";
        String feedType = "ftti";
        String image;
        final List<Entry> entries = new ArrayList<Entry>();
    }

    static final class Entry {
        String id;
        String entryType = "etti";
        String title = "";
        String summary = "";
        String image;
        final List<String[]> links = new ArrayList<String[]>(); // {href, title}
    }

    private File[] channelFiles() {
        File[] files = dataDir.listFiles();
        List<File> list = new ArrayList<File>();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".txt")) {
                    list.add(f);
                }
            }
        }
        File[] result = list.toArray(new File[0]);
        Arrays.sort(result);
        return result;
    }

    private List<Channel> readChannels() throws IOException {
        List<Channel> channels = new ArrayList<Channel>();
        for (File f : channelFiles()) {
            Channel c = new Channel();
            c.id = f.getName().substring(0, f.getName().length() - 4);
            Entry e = null;
            for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1).trim();
                }
                int colon = line.indexOf(':');
                if (line.length() == 0 || line.startsWith("#") || colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equals("entry")) {
                    e = new Entry();
                    e.id = value;
                    c.entries.add(e);
                } else if (e == null) {
                    if (key.equals("title")) c.title = value;
                    else if (key.equals("summary")) c.summary = value;
                    else if (key.equals("feed-type")) c.feedType = value;
                    else if (key.equals("image")) c.image = value;
                } else {
                    if (key.equals("title")) e.title = value;
                    else if (key.equals("summary")) e.summary = value;
                    else if (key.equals("entry-type")) e.entryType = value;
                    else if (key.equals("image")) e.image = value;
                    else if (key.equals("link")) {
                        int sp = value.indexOf(' ');
                        e.links.add(sp < 0 ? new String[] {value, value}
                                : new String[] {value.substring(0, sp), value.substring(sp + 1).trim()});
                    }
                }
            }
            channels.add(c);
        }
        return channels;
    }

    /** CRC32 of the channel files' names and bytes, so it changes whenever the data does. */
    private String globalAnchor() throws IOException {
        CRC32 crc = new CRC32();
        for (File f : channelFiles()) {
            crc.update(f.getName().getBytes(StandardCharsets.UTF_8));
            crc.update(Files.readAllBytes(f.toPath()));
        }
        return Long.toHexString(crc.getValue());
    }

    /** The picture file a ctxt-id names, or null. */
    private File picture(String id) {
        if (id == null || id.indexOf('/') >= 0 || id.indexOf('\\') >= 0 || id.startsWith(".")
                || mimeType(id) == null) {
            return null;
        }
        File f = new File(dataDir, id);
        return f.isFile() ? f : null;
    }

    private static String mimeType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return null;
    }

    // ---- sync document ----

    static Map<String, String> parseAnchors(String header) {
        Map<String, String> anchors = new HashMap<String, String>();
        if (header != null) {
            for (String pair : header.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    anchors.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return anchors;
    }

    private String syncXml(List<Channel> channels, Map<String, String> anchors, String global) {
        StringBuilder x = new StringBuilder();
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dcd>\n");
        x.append("<global-meta anchor=\"").append(attr(global)).append("\" ttl=\"").append(TTL).append("\"/>\n");
        for (Channel c : channels) {
            x.append("<feed-meta ctxt-id=\"").append(attr(c.id)).append('"');
            if (!c.entries.isEmpty()) {
                x.append(" anchor=\"").append(attr(c.entries.get(c.entries.size() - 1).id)).append('"');
            }
            x.append("/>\n");
            x.append("<feed ctxt-id=\"").append(attr(c.id)).append("\" feed-type=\"")
                    .append(attr(c.feedType)).append("\">\n");
            x.append("<title>").append(text(c.title)).append("</title>\n");
            x.append("<summary>").append(text(c.summary)).append("</summary>\n");
            content(x, c.image);
            // entries after the phone's anchor; all of them when it has none or an unknown one
            int from = 0;
            String anchor = anchors.get(c.id);
            for (int i = 0; anchor != null && i < c.entries.size(); i++) {
                if (c.entries.get(i).id.equals(anchor)) {
                    from = i + 1;
                }
            }
            for (int i = c.entries.size() - 1; i >= from; i--) {
                Entry e = c.entries.get(i);
                x.append("<entry ctxt-id=\"").append(attr(e.id)).append("\" entry-type=\"")
                        .append(attr(e.entryType)).append("\">\n");
                x.append("<title>").append(text(e.title)).append("</title>\n");
                x.append("<summary>").append(text(e.summary)).append("</summary>\n");
                for (String[] link : e.links) {
                    x.append("<link href=\"").append(attr(link[0])).append("\" title=\"")
                            .append(attr(link[1])).append("\"/>\n");
                }
                content(x, e.image);
                x.append("</entry>\n");
            }
            x.append("</feed>\n");
        }
        x.append("</dcd>\n");
        return x.toString();
    }

    /** A content element for a picture file that exists, else nothing. */
    private void content(StringBuilder x, String image) {
        if (image != null && picture(image) != null) {
            x.append("<content ctxt-id=\"").append(attr(image)).append("\" type=\"")
                    .append(mimeType(image)).append("\"/>\n");
        }
    }

    /**
     * Escapes as the client's XmlReader decodes: it knows only entities by first letter (&amp;
     * &apos; &quot; &lt; &gt;) and a backslash that makes the next character literal.
     */
    static String attr(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                case '\\': b.append("\\\\"); break;
                default: b.append(ch);
            }
        }
        return b.toString();
    }

    /** Like attr; a leading '/' is also escaped, since the reader would take it for an end tag. */
    static String text(String s) {
        return s.startsWith("/") ? "\\" + attr(s) : attr(s);
    }
}
