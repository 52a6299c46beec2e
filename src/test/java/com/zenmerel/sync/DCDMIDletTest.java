/*
 * Checks through the emulator host that a first start shows the channel list with the built-in
 * guide channel and a favorites slot, and that settings written to DataStore come back after a
 * restart.
 */
package com.zenmerel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenmerel.dcd.element.Item;
import com.zenmerel.dcd.element.Record;

import java.util.Vector;

import org.junit.Test;

public class DCDMIDletTest {


    @Test
    public void firstStartShowsTheGuideChannelAndTheFavoritesSlot() throws InterruptedException {
        final DCDMIDlet midlet = Host.start();
        FeedCanvas canvas = midlet.mainCanvas;
        // The canvas may not be current at once, so the test polls for up to 2000 ms before
        // reading its state.
        Host.await("the canvas on screen", 2000, () -> midlet.display.getCurrent() == midlet.mainCanvas);
        assertEquals(1, canvas.state);
        // The expected count of 2 is the guide channel plus the favorites slot named by the test.
        assertEquals(2, canvas.channelCount);
        Item guide = (Item) canvas.channels.elementAt(0);
        assertEquals("使用指南", guide.title.text);
        Vector entries = (Vector) canvas.entriesByChannel.get(guide.meta.id);
        assertEquals("如何开通快讯服务", ((Record) entries.elementAt(0)).title.text);
        assertEquals("使用帮助", ((Record) entries.elementAt(1)).title.text);
        Host.paint(canvas);
    }

    @Test
    public void savedSettingsAreBackAfterANewStart() {
        Host.start();
        // Written after the first start, so only the restarted canvas, through loadSettings, can
        // carry these values.
        DataStore.saveSettings(1, false, 2, false);
        FeedCanvas canvas = Host.restart().mainCanvas;
        assertEquals(1, canvas.connectMode);
        assertFalse(canvas.autoStart);
        assertEquals(2, canvas.scrollSpeed);
        assertFalse(canvas.standbyOn);
    }
}
