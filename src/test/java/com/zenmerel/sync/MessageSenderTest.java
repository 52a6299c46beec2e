/*
 * Tests sending an entry by SMS and MMS, saving its picture and opening the add-channel page, all
 * through the canvas menus. One DcdServer serves for the whole class, and standard output is
 * captured so the lines the emulator prints for messages and URL requests can be asserted. Each
 * test does a first start, waits until the sample channels have synced, and walks the keys to an
 * entry's detail before choosing a menu item. The forms are filled by setting the private phone
 * field and invoking the send command directly. A separate home folder per test gives each test
 * its own emulator photos directory.
 */
package com.zenmerel.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmerel.dcd.element.Item;
import com.zenmerel.dcd.element.Record;

import dcdserver.DcdServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Sending an entry by SMS and MMS, saving its picture, and opening URLs, through the canvas menus. */
public class MessageSenderTest {

    /**
     * The phone number used for every send.
     */
    private static final String NUMBER = "13800138000";

    @ClassRule
    public static final TemporaryFolder DATA = new TemporaryFolder();

    /**
     * A new home folder for each test, so a picture saved in one test never appears in another.
     */
    @Rule
    public final TemporaryFolder home = new TemporaryFolder();

    /**
     * Static, because the capture and the server are created once for the class and shared by all
     * tests.
     */
    private static Host.Stdout out;
    private static DcdServer server;

    @BeforeClass
    public static void serveSampleChannelsAndCaptureStdout() throws IOException {
        // The server starts before any MIDlet does, so every start's gateway points at it.
        server = Host.serve(DATA.getRoot());
        // the newest news entry has no picture
        Files.write(new File(DATA.getRoot(), "news.txt").toPath(),
                "\nentry: news-4\ntitle: 无图条目\nsummary: 没有图片\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // Capture starts after the server is set up; `out.reset()` in the `@Before` method then
        // limits each test to its own output.
        out = new Host.Stdout();
    }

    @AfterClass
    public static void stop() {
        // The original stdout is restored first, so lines printed while the server stops go to the
        // console only.
        out.restore();
        server.stop();
    }

    @Before
    public void photosFolder() {
        // The emulator's file system sits under `user.home` in `.microemulator/filesystem`, so
        // this folder's `c/photos` is the phone's photos folder.
        System.setProperty("user.home", home.getRoot().getPath());
        new File(home.getRoot(), ".microemulator/filesystem/c/photos").mkdirs();
        // `fileconn.dir.photos` is the JSR-75 property that names the photos folder as a file URL;
        // here it points at the folder made above.
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        out.reset();
    }

    @Test
    public void smsFormSendsTheTitleAndSummaryToTheNumber() throws Exception {
        FeedCanvas canvas = openEntry("news-3");
        openForm(canvas, "通过短信发送");
        // longer than one turn of the banner at the default speed: covered, it must not move on
        Thread.sleep(3000);
        send(canvas, NUMBER);
        // The message text is the title in brackets followed by the summary.
        awaitOutput("SMS to sms://" + NUMBER + ": (图书馆延长夜间开放时间)自下月起，市图书馆周一至周五开放至晚上十点。");
        // After the send the canvas is current again and still shows news-3's detail.
        Host.await("the canvas back", 5000, () -> canvas.midlet.display.getCurrent() == canvas);
        assertEquals(3, canvas.state);
        assertEquals("news-3", canvas.currentEntry.id);
    }

    @Test
    public void smsFormWithoutANumberShowsAnAlertAndSendsNothing() throws Exception {
        FeedCanvas canvas = openEntry("news-3");
        openForm(canvas, "通过短信发送");
        // An empty number makes the form show an alert instead of sending.
        send(canvas, "");
        Host.await("the alert", 5000, () -> canvas.midlet.display.getCurrent() instanceof Alert);
        assertEquals("手机号不能为空", ((Alert) canvas.midlet.display.getCurrent()).getString());
        // the form stays for the number; only the corrected message goes out
        send(canvas, NUMBER);
        awaitOutput("SMS to sms://" + NUMBER + ": ");
        // `split` with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences. For example, "a SMS to b" splits into 2 pieces, which is one
        // send.
        assertEquals(1, output().split("SMS to ", -1).length - 1);
    }

    @Test
    public void mmsOfAnEntryWithAPictureCarriesThePicture() throws Exception {
        FeedCanvas canvas = openEntry("news-3");
        openForm(canvas, "通过彩信发送");
        send(canvas, NUMBER);
        String to = "MMS to mms://" + NUMBER + ": ";
        // The MMS image part's size must equal the sample PNG's size on disk, which shows the
        // whole picture was attached.
        awaitOutput(to + "part image/png, " + new File("stubs/dcd-data/news-3.png").length() + " bytes");
        // The MMS subject is the entry's title.
        assertTrue(output().contains(to + "subject: 图书馆延长夜间开放时间\n"));
    }

    @Test
    public void saveAsWritesThePictureToThePhotosFolder() throws Exception {
        FeedCanvas canvas = openEntry("news-3");
        Host.menu(canvas, "图片另存为");
        // The outcome is reported in the canvas's private `statusMessage`.
        assertEquals("图片已保存到手机图片目录", Host.field(canvas, "statusMessage"));
        File saved = new File(home.getRoot(), ".microemulator/filesystem/c/photos/news-3.png");
        // Byte-for-byte equality with the sample file.
        assertArrayEquals(Files.readAllBytes(new File("stubs/dcd-data/news-3.png").toPath()),
                Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void saveAsOfAnEntryWithoutAPictureSaysSo() throws Exception {
        // news-4 was appended in the `@BeforeClass` method without a picture.
        FeedCanvas canvas = openEntry("news-4");
        Host.menu(canvas, "图片另存为");
        assertEquals("条目不包含任何图片", Host.field(canvas, "statusMessage"));
        // The photos folder, created empty in the `@Before` method, must still hold no file.
        assertEquals(0, new File(home.getRoot(), ".microemulator/filesystem/c/photos").list().length);
    }

    @Test
    public void addChannelAsksTheDeviceToOpenTheServicePage() throws Exception {
        Host.menu(startSynced(), "添加频道");
        // The emulator prints each URL the MIDlet asks the device to handle; the service page is
        // on 127.0.0.1.
        awaitOutput("MIDlet requests that the device handle the following URL: http://127.0.0.1/service/addchannel");
    }

    /**
     * A first start that waits for the sample channels, so that no sync of this start still runs
     * when the next test starts.
     */
    private static FeedCanvas startSynced() throws InterruptedException {
        DCDMIDlet midlet = Host.start();
        FeedCanvas canvas = midlet.mainCanvas;
        // A non-null `monitor` means the banner has been built as well.
        Host.await("the canvas on screen", 5000, () -> midlet.display.getCurrent() == canvas && midlet.monitor != null);
        // news-4 exists only on the server, so finding it shows the first sync has stored and
        // loaded the channels.
        Host.await("the synced entries", 10000, () -> find(canvas, "news-4") != null);
        return canvas;
    }

    /** Channel list → FIRE → entry list → FIRE: the entry's detail. */
    private static FeedCanvas openEntry(String id) throws InterruptedException {
        FeedCanvas canvas = startSynced();
        // Moves down the channel list until the focused channel's entries include the id.
        while (find((Vector) canvas.entriesByChannel.get(((Item) canvas.channels.elementAt(canvas.channelIndex)).meta.id), id) == null) {
            Host.keys(canvas, Host.DOWN);
        }
        Host.keys(canvas, Host.FIRE);
        // Inside the channel, moves down until the focused entry is the one asked for.
        while (!id.equals(((Record) canvas.entries.elementAt(canvas.entryIndex)).id)) {
            Host.keys(canvas, Host.DOWN);
        }
        Host.keys(canvas, Host.FIRE);
        // FIRE on the entry opens its detail, state 3.
        assertEquals(3, canvas.state);
        assertEquals(id, canvas.currentEntry.id);
        return canvas;
    }

    private static Record find(FeedCanvas canvas, String id) {
        // 4 is three synced channels plus the favorites slot. Until then, or while
        // `entriesByChannel` is null, nothing is found.
        if (canvas.channelCount != 4 || canvas.entriesByChannel == null) {
            return null;
        }
        for (Object entries : canvas.entriesByChannel.values()) {
            Record r = find((Vector) entries, id);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private static Record find(Vector entries, String id) {
        // A null vector is treated as empty.
        for (int i = 0; entries != null && i < entries.size(); i++) {
            if (id.equals(((Record) entries.elementAt(i)).id)) {
                return (Record) entries.elementAt(i);
            }
        }
        return null;
    }

    private static void openForm(FeedCanvas canvas, String menuItem) throws InterruptedException {
        Host.menu(canvas, menuItem);
        Host.await("the form", 5000, () -> canvas.midlet.display.getCurrent() instanceof Form);
    }

    /** Types the number into the open SMS/MMS form and chooses 发送. */
    private static void send(FeedCanvas canvas, String number) {
        ((TextField) Host.field(canvas, "phoneField")).setString(number);
        // `commandAction` runs on the test thread, as if the form's send command had been chosen.
        canvas.commandAction((Command) Host.field(canvas, "sendCommand"), (Form) Host.field(canvas, "form"));
    }

    private static String output() {
        return out.text();
    }

    private static void awaitOutput(String line) throws InterruptedException {
        // Polls the captured output for up to five seconds, since sends and URL requests print
        // from other threads.
        Host.await("the printed line " + line, 5000, () -> output().contains(line));
    }
}
