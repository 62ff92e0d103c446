package com.samsung.android.watch.screencapture.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.samsung.android.watch.screencapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureServiceTest {
    static final String TAKE_SCREENSHOT = "com.samsung.android.watch.screencapture.TAKE_SCREENSHOT";
    /** 2 MB in ShadowStatFs's 4096-byte blocks. */
    static final int TWO_MB_BLOCKS = 512;

    static ScreenCaptureService start(String action, int availableBlocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, availableBlocks, availableBlocks);
        return Robolectric.buildService(ScreenCaptureService.class, new Intent(action))
                .create().startCommand(0, 1).get();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("SCREEN_CAPTURE").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void lowStorageShowsMemoryFullAndCapturesNothing() {
        start(TAKE_SCREENSHOT, TWO_MB_BLOCKS);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.screenshot_memory_full_msg),
                ShadowToast.getTextOfLatestToast());
        assertFalse(logged("capture screen"));
    }

    @Test
    public void unknownActionStopsTheService() {
        ScreenCaptureService service = start("com.example.UNKNOWN", TWO_MB_BLOCKS + 1);

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(logged("capture screen"));
    }

    @Test
    public void takeScreenshotWithRoomGoesToTheForegroundAndCaptures() {
        ScreenCaptureService service = start(TAKE_SCREENSHOT, TWO_MB_BLOCKS + 1);

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(logged("capture screen"));
    }
}
