/*
 * Starts ScreenCaptureService with an intent and a chosen amount of free external storage, then
 * checks what the start did. The checks cover the memory-full toast, whether a capture ran (judged
 * by the count of "capture screen" log lines), and whether the service entered and left the
 * foreground. There is no capture API on this host, so a capture that starts fails here, and the
 * tests check that the service still leaves the foreground.
 */
package com.samsung.android.watch.screencapture.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.samsung.android.watch.screencapture.Host;
import com.samsung.android.watch.screencapture.R;
import com.samsung.android.watch.screencapture.ui.ScreenCaptureAnimationView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureServiceTest {
    static final String TAKE_SCREENSHOT = "com.samsung.android.watch.screencapture.TAKE_SCREENSHOT";

    /**
     * Storage is registered before the service is built, so the command runs with that amount
     * free.
     */
    private static ScreenCaptureService start(String action, int freeBlocks) {
        Host.freeBlocks(freeBlocks);
        return Robolectric.buildService(ScreenCaptureService.class, new Intent(action))
                .create().startCommand(0, 1).get();
    }

    @Test
    public void lowStorageShowsMemoryFullCapturesNothingAndLeavesTheForeground() {
        // TWO_MB_BLOCKS is 512 x 4096 = 2,097,152 bytes free. The other tests give one block more,
        // so exactly 2 MB counts as full while 2 MB plus 4096 bytes counts as room.
        ScreenCaptureService service = start(TAKE_SCREENSHOT, Host.TWO_MB_BLOCKS);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.screenshot_memory_full_msg),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, Host.logged("capture screen"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void requestWhileTheAnimationRunsCapturesNothingAndLeavesTheForeground() throws Exception {
        Host.freeBlocks(Host.TWO_MB_BLOCKS + 1);
        ScreenCaptureService service = Robolectric.setupService(ScreenCaptureService.class);
        // The animation view is a private field, read by reflection so that an animation is
        // already running when the command arrives.
        Field view = ScreenCaptureService.class.getDeclaredField("mScreenCaptureAnimationView");
        view.setAccessible(true);
        ((ScreenCaptureAnimationView) view.get(service))
                .startCaptureAnimation(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888), null);

        service.onStartCommand(new Intent(TAKE_SCREENSHOT), 0, 1);

        assertEquals(0, Host.logged("capture screen"));
        // Notification id 1 shows that the service did go to the foreground before leaving it.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unknownActionStopsTheService() {
        // There is enough room, so only the unknown action can be what stops the service.
        ScreenCaptureService service = start("com.example.UNKNOWN", Host.TWO_MB_BLOCKS + 1);

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, Host.logged("capture screen"));
    }

    @Test
    public void takeScreenshotWithRoomGoesToTheForegroundCapturesAndLeavesIt() {
        ScreenCaptureService service = start(TAKE_SCREENSHOT, Host.TWO_MB_BLOCKS + 1);

        // No capture API on this host: the failed capture must end the foreground too.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(Host.logged("capture screen") > 0);
    }
}
