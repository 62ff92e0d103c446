/*
 * Runs ScreenCaptureAnimationView on a set-up service and watches the windows it adds through
 * Robolectric's window manager shadow. A first request shows its bitmap in a window and marks the
 * view as animating. A second request during that run is dropped: no second window appears and its
 * callback never runs. Advancing the main looper by one second ends the animation, after which the
 * first callback has run once, the window is removed and the image is hidden.
 */
package com.samsung.android.watch.screencapture.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.samsung.android.watch.screencapture.R;
import com.samsung.android.watch.screencapture.service.ScreenCaptureService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureAnimationViewTest {

    @Test
    public void animationShowsTheBitmapIgnoresASecondRequestAndRemovesItsWindow() {
        ScreenCaptureService service = Robolectric.setupService(ScreenCaptureService.class);
        ScreenCaptureAnimationView view = new ScreenCaptureAnimationView(service);
        // Cast to the Impl shadow to get getViews, the list of windows added so far.
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl)
                shadowOf((WindowManager) service.getSystemService(Context.WINDOW_SERVICE));
        Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        AtomicInteger finished = new AtomicInteger();
        AtomicInteger ignored = new AtomicInteger();

        view.startCaptureAnimation(bitmap, finished::incrementAndGet);
        view.startCaptureAnimation(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888),
                ignored::incrementAndGet);

        List<View> windows = windowManager.getViews();
        assertEquals(1, windows.size());
        ImageView image = windows.get(0).findViewById(R.id.captured_image);
        // The very bitmap passed in is shown, not a copy.
        assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(view.isOnAnimating());

        // One second of looper time is enough for the whole animation to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(1, finished.get());
        assertEquals(0, ignored.get());
        assertFalse(view.isOnAnimating());
        assertTrue(windowManager.getViews().isEmpty());
        assertEquals(View.GONE, image.getVisibility());
    }
}
