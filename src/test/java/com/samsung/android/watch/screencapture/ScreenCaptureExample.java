package com.samsung.android.watch.screencapture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.samsung.android.watch.screencapture.service.ScreenCaptureService;
import com.samsung.android.watch.screencapture.service.SyncService;
import com.samsung.android.watch.screencapture.util.ImageUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.DataLayer;
import stubs.MediaStoreProvider;

/**
 * The start: does the host's part for both services, through the real classes, and prints what
 * happened. Run it with: mvn -B test -Dtest=ScreenCaptureExample [-Dapp=PACKAGE] [-Dfile=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataLayer.class)
public class ScreenCaptureExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        File phoneFolder = Files.createTempDirectory("phone").toFile();
        Host.freeBlocks(10000);
        Host.topApp(System.getProperty("app", "com.example.watch.clock"));
        MediaStoreProvider mediaStore = MediaStoreProvider.register();
        DataLayer.Phone phone = DataLayer.connect("phone-1", phoneFolder);

        // The system asks for a screenshot; on this host the device's capture API is absent.
        ScreenCaptureService capture = Robolectric.buildService(ScreenCaptureService.class,
                new Intent("com.samsung.android.watch.screencapture.TAKE_SCREENSHOT")).create().startCommand(0, 1).get();

        // A frame, cropped as takeScreenShot does, goes to the save step as the device's capture would.
        Bitmap frame = Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(30, 90, 200));
        Host.save(capture, ImageUtils.cropCircle(frame));
        Host.await(() -> phoneFolder.list().length > 0 && !mediaStore.scanned.isEmpty());
        mediaStore.scanned.forEach((path, uri) ->
                System.out.println("saved " + path + " (" + new File(path).length() + " bytes), media store URI " + uri));
        System.out.println("phone got message " + phone.messages);
        for (File file : phoneFolder.listFiles()) {
            System.out.println("phone got file " + file.getName() + " (" + file.length() + " bytes)");
        }

        // The phone sends the watch a file; Play services hands the channel to SyncService.
        File sent = new File(System.getProperty("file", "README.md"));
        SyncService sync = Robolectric.setupService(SyncService.class);
        DataLayer.Channel channel = phone.offer("/w_apps_screen_capture/" + sent.getName(), Files.readAllBytes(sent.toPath()));
        sync.onChannelOpened(channel);
        Host.idleLoopers();
        sync.onInputClosed(channel, 0, 0);
        File received = new File(sync.getExternalFilesDir(""), sent.getName());
        System.out.println("watch got " + received + " (" + received.length() + " bytes)");
    }
}
