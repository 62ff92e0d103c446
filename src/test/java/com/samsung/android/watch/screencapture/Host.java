package com.samsung.android.watch.screencapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.samsung.android.watch.screencapture.service.ScreenCaptureService;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** The host's part under Robolectric, for the tests and the example. */
public final class Host {
    /** 2 MB in ShadowStatFs's 4096-byte blocks. */
    public static final int TWO_MB_BLOCKS = 512;

    /** Gives external storage this many free 4096-byte blocks. */
    public static void freeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, blocks, blocks);
    }

    /** Makes packageName the app last used. */
    public static void topApp(String packageName) {
        long now = System.currentTimeMillis();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** Hands the service's save step a frame, as the device's capture would. */
    public static void save(ScreenCaptureService service, Bitmap frame) throws Exception {
        Method save = ScreenCaptureService.class.getDeclaredMethod("startSaveImageThread", Bitmap.class);
        save.setAccessible(true);
        save.invoke(service, frame);
    }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Runs every looper, the services' handler threads too, until it is idle. */
    public static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many lines the app has logged that contain text. */
    public static long logged(String text) {
        return ShadowLog.getLogsForTag("SCREEN_CAPTURE").stream().filter(log -> log.msg.contains(text)).count();
    }
}
