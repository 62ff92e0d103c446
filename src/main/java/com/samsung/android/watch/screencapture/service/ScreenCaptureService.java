/*
 * Takes a circular screenshot of the default display when started with the TAKE_SCREENSHOT action,
 * running as a foreground service while it works. onStartCommand checks that no animation is
 * playing and that storage has room, then takeScreenShot captures through SurfaceControl, crops,
 * animates, vibrates and hands the bitmap to a worker thread. That thread writes a PNG under
 * DCIM/Screenshots, asks the media scanner to index it and, outside power-save mode, sends the
 * file name and then the file to the phone through DataLayerUtil. The foreground state is dropped
 * on each exit path, and the file-name state is guarded by synchronized methods because saves run
 * off the main thread.
 */
package com.samsung.android.watch.screencapture.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.SurfaceControl;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.samsung.android.watch.screencapture.R;
import com.samsung.android.watch.screencapture.ui.ScreenCaptureAnimationView;
import com.samsung.android.watch.screencapture.util.DataLayerUtil;
import com.samsung.android.watch.screencapture.util.FileSystemUtil;
import com.samsung.android.watch.screencapture.util.ImageUtils;
import com.samsung.android.watch.screencapture.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenCaptureService extends Service {

    /** define quality of the output Image */
    private static final int QUALITY = 100;
    /** action string for running screen capture service */
    private static final String SCREEN_CAPTURE_ACTION = "com.samsung.android.watch.screencapture.TAKE_SCREENSHOT";
    /** screenshot folder name */
    private static final String SCREENSHOTS_DIR_NAME = "Screenshots";
    /**
     * %s receives the timestamp plus an optional "_" and app-name suffix built in
     * getImageFilePath.
     */
    private static final String SCREENSHOT_FILE_NAME_TEMPLATE = "Screenshot_%s";
    private static final String CHANNEL_ID = "ScreenCaptureChannel";

    /**
     * Capability name passed to DataLayerUtil.sendMessage to find the phone that should receive
     * the screenshot.
     */
    private static final String CAPABILITY_SCREEN_CAPTURE = "screen_capture_for_mobile";
    /**
     * Failure messages containing this text suppress the "couldn't send" toast.
     */
    private static final String NODE_NOT_CONNECTED = "TARGET_NODE_NOT_CONNECTED";
    private static final String MESSAGE_IMAGE_FILE_INFO = "screencapture_image_file_info";
    private static final String MESSAGE_ID = "msgId";
    private static final String KEY_FILE_NAME = "fileName";

    // env
    private ScreenCaptureAnimationView mScreenCaptureAnimationView;
    /**
     * Resolves to DCIM/Screenshots on shared external storage when the service object is
     * constructed, not when a capture runs.
     */
    private final File mScreenshotDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), SCREENSHOTS_DIR_NAME);

    /**
     * Timestamp and base name of the previous capture, compared in getImageFilePath to avoid
     * reusing a file name within the same second.
     */
    private String mOldCaptureDate;
    private String mOldFileName;
    private MediaScannerConnection mMediaScanner = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.d("onCreate");
        // Creates the animation view only once per service instance, so repeated starts share it
        // and its isOnAnimating state.
        if (mScreenCaptureAnimationView == null) {
            mScreenCaptureAnimationView = new ScreenCaptureAnimationView(this);
        }
        // FGS setting
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before every early return, so each start puts the service in the
        // foreground; a start that captures nothing leaves it again.
        Logger.d("onStartCommand: " + intent.getAction());
        // FGS channel
        startForeground();
        // block when animation is running.
        if (mScreenCaptureAnimationView.isOnAnimating()) {
            Logger.i("onStartCommand: Capture is not executed while animation is playing.");
            stopForeground(true);
            return START_NOT_STICKY;
        }

        // check storage status
        if(FileSystemUtil.checkAvailableStorage() == false)
        {
            Toast.makeText(getApplicationContext(),getString(R.string.screenshot_memory_full_msg) , Toast.LENGTH_SHORT).show();
            Logger.i("onStartCommand: Memory full! capture is not executed.");
            stopForeground(true);
            return START_NOT_STICKY;
        }

        if (intent.getAction() != null && intent.getAction().equals(SCREEN_CAPTURE_ACTION)) {
            // Capture only runs for the exact TAKE_SCREENSHOT action; any other action stops the
            // service without capturing.
            takeScreenShot();
        } else {
            Logger.e("unsupported action");
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d("onDestroy");
    }

    private void takeScreenShot(){
        Bitmap screenShot  = captureScreen();
        if (screenShot != null) {
            // The cropped bitmap is what gets animated, saved and sent, so the saved file is the
            // circular crop rather than the raw capture.
            screenShot = ImageUtils.cropCircle(screenShot);
            mScreenCaptureAnimationView.startCaptureAnimation(screenShot, null);

            playSoundVibration();

            // Saving runs on a new thread, so this method returns while the file is still being
            // written.
            startSaveImageThread(screenShot);
        } else {
            Logger.e("Failed to capture screen");
            // A failed capture leaves foreground here, because no save thread will run to do it.
            stopForeground(true);
        }
    }

    private void startSaveImageThread(final Bitmap screenShot) {
        Logger.d("startSaveImageThread");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d("start thread job");

                // make directory
                createFolder();

                // save image
                String savedPath;
                // A null return means no file exists to scan or send, so both of those steps are
                // skipped.
                if ((savedPath = saveImage(screenShot)) != null) {
                    // update gallery
                    scanMediaFile(savedPath);

                    // send file to phone
                    if(!((PowerManager) getSystemService(POWER_SERVICE)).isPowerSaveMode()) {
                        sendImageFilePath(savedPath);
                    }

                } else {
                    Logger.e("saveImage failed");
                }

                Logger.d("end thread job");

                // FGS stop
                stopForeground(true);
            }
        });

        thread.start();
    }

    /**
     * Synchronized so that two overlapping save threads do not both try to create the directory.
     * mkdirs also creates DCIM if it is absent.
     */
    private synchronized void createFolder() {
        try{
            if (!mScreenshotDir.exists()) {
                if (!mScreenshotDir.mkdirs()) {
                    Logger.e(mScreenshotDir.getAbsolutePath() + " folder created failed");
                } else {
                    Logger.e(mScreenshotDir.getAbsolutePath() + " folder created");
                }
            } else {
                Logger.d(mScreenshotDir.getAbsolutePath() + " is exist");
            }
        } catch (Exception e) {

        }

    }

    @SuppressLint("PrivateApi")
    private Bitmap captureScreen() {
        // Screenshot via surface control
        Logger.d("capture screen");

        Method method = null;
        try {
            // Looks the screenshot method up by reflection with the signature (Rect, int, int,
            // int). If it is absent, the method returns null and no capture happens.
            method = SurfaceControl.class.getMethod("screenshot", Rect.class, int.class, int.class, int.class);
        } catch (NoSuchMethodException e) {
            Logger.e("failed to find method");
            e.printStackTrace();

            return null;
        }

        Bitmap bitmap = null;
        try {
            Rect screenRect = getDisplayRect();
            DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
            // Static invoke with null receiver, passing the crop rect, output width and height
            // equal to the rect size, and the display's current rotation constant.
            bitmap = (Bitmap) method.invoke(null, screenRect, screenRect.width(), screenRect.height(), display.getRotation());
        } catch (IllegalAccessException | InvocationTargetException e) {
            Logger.e("failed to invoke method");
            e.printStackTrace();
        }

        if (bitmap == null) {
            Logger.e("bitmap is null");
            return null;
        }

        // Marks the bitmap as opaque, so later alpha-aware drawing treats every pixel as fully
        // opaque.
        bitmap.setHasAlpha(false);
        bitmap.prepareToDraw();

        return bitmap;
    }

    /**
     * Gives a rect anchored at the top-left corner, sized to the window bounds minus system-bar
     * insets on each side. Example: 450x450 bounds with no bars give Rect(0, 0, 450, 450); a
     * 30-pixel top bar would give Rect(0, 0, 450, 420).
     */
    private Rect getDisplayRect() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
        int width = metrics.getBounds().width() - insets.left - insets.right;
        int height = metrics.getBounds().height() - insets.top - insets.bottom;

        return new Rect(0, 0, width, height);
    }

    private String saveImage(Bitmap screenShot) {
        if (screenShot == null) {
            Logger.e("Bitmap is null");

            return null;
        }

        String filepath;
        Logger.d("saveImage");

        OutputStream out;
        try {
            filepath = getImageFilePath();
            out = new FileOutputStream(filepath);
            Logger.d("filepath:" + filepath + ", out:" + out.toString());
        } catch (FileNotFoundException e) {
            Logger.e("file not found");
            e.printStackTrace();

            return null;
        }

        // PNG is lossless, so Bitmap.compress ignores QUALITY for this format; the return value is
        // not checked.
        screenShot.compress(Bitmap.CompressFormat.PNG, QUALITY, out);

        try {
            // A flush failure is only logged and the path is still returned; only a failure of
            // close makes this method return null.
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
             } catch (IOException e) {
                e.printStackTrace();

                return null;
            }
        }

        return filepath;
    }

    /**
     * Synchronized because it reads and updates mOldCaptureDate and mOldFileName, which concurrent
     * save threads share. Example: a top app "a.b.clock" at timestamp T gives
     * Screenshot_T_clock.png.
     */
    private synchronized String getImageFilePath() {
        long current = System.currentTimeMillis();
        String captDate =  new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(current));
        // getTopActivityName queries usage stats a second time here, so the suffix comes from that
        // second query.
        if (getTopActivityName().length() > 0)
            captDate += "_" + getTopActivityName();

        String fileName = String.format(SCREENSHOT_FILE_NAME_TEMPLATE, captDate);

        // A second capture with the same captDate gets "(1)" appended to the previous base name.
        // Because that suffixed name is stored, a third capture in the same second yields
        // Screenshot_T(1)(1).
        if (mOldFileName != null && !mOldFileName.isEmpty()) { // sub-second case
            if (mOldCaptureDate != null && mOldCaptureDate.equals(captDate)) {
                fileName = mOldFileName + "(1)";
            }
        }
        mOldCaptureDate = captDate;
        mOldFileName = fileName;
        fileName += ".png";

        String filepath = new File(mScreenshotDir, fileName).getAbsolutePath();
        Logger.d("screenshot path: " + filepath);

        return filepath;
    }

    private void createNotificationChannel() {

        // The channel must exist before startForeground posts a notification on CHANNEL_ID;
        // creating it again with the same ID on a later onCreate is accepted by
        // NotificationManager.
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    private void startForeground() {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Screen Capture")
                .build();

        // Every start reuses notification ID 1, so the service keeps a single foreground
        // notification.
        startForeground(1, notification);
    }

    // Send made image file path to phone.
    private void sendImageFilePath(String filePath) {

        Logger.d("sendImageFilePath:" + filePath);

        // A null result means the JSON could not be built, and nothing is sent.
        if(composeSendMessage(filePath) == null) {
            Logger.d("composeSendMessage fail");
            return;
        }

        // Sends a two-step transfer: the JSON file-info message goes first, and the file itself
        // goes only from this call's success listener.
        DataLayerUtil.sendMessage(
                CAPABILITY_SCREEN_CAPTURE,
                composeSendMessage(filePath),
                this,
                // success listener
                response -> {
                    Logger.d("success sending file path and send file now ");
                    sendImageFile(filePath);
                },
                // failure listener
                e -> {
                    Logger.d("failure file sending error:" + e.getMessage());
                    // The toast is skipped when the error text marks the phone as not connected;
                    // other failures are shown.
                    if(!e.getMessage().contains(NODE_NOT_CONNECTED))
                        Toast.makeText(getApplicationContext(), getString(R.string.couldnt_send_to_phone), 2).show();
                });

    }

    private void sendImageFile(String filePath) {
        Logger.d("sendImageFile");
        // Fails fast on a null path before a File is built from it.
        Objects.requireNonNull(filePath);
        File imageFile = new File(filePath);

        DataLayerUtil.sendFile(
                getApplicationContext(),
                imageFile,
                // success listener
                response -> {
                    Logger.d("success file sending");
                },
                // failure listener
                e -> {
                    Logger.d("failure file sending error:" + e.getMessage());
                    Toast.makeText(getApplicationContext(),getString(R.string.couldnt_send_to_phone), 2).show();
                });
    }

    /**
     * Each call's callbacks use their own connection, which disconnects after the scan completes.
     * The field holds the latest one.
     */
    private synchronized void scanMediaFile(final String imagePath) {
        // A one-element array lets the anonymous client refer to the connection that is being
        // created in the same statement.
        final MediaScannerConnection[] connection = new MediaScannerConnection[1];
        mMediaScanner = connection[0] = new MediaScannerConnection(getApplicationContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                Logger.d("scanFile");
                connection[0].scanFile(imagePath, null);
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                Logger.d("scan complete");
                connection[0].disconnect();
            }
        });

        // Scanning starts only after connect succeeds, inside onMediaScannerConnected.
        mMediaScanner.connect();
    }

    /**
     * Returns the package-name segment after the last dot of the most recently used app, or "" if
     * usage stats return nothing. Example: "a.b.clock" gives "clock"; a name without a dot is
     * returned whole, because lastIndexOf returns -1.
     */
    private String getTopActivityName() {
        String currentApp = "";
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // Covers the last 1000 * 1000 ms, which is 1,000,000 ms or about 16.7 minutes.
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
        if (appList != null && appList.size() > 0) {
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : appList) {
                // Keys are last-used times, so entries with equal timestamps overwrite one another
                // and the later one in the list wins. lastKey then picks the most recent entry.
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (mySortedMap != null && !mySortedMap.isEmpty()) {
                currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                if(currentApp.length() > 0)
                    currentApp = currentApp.substring(currentApp.lastIndexOf(".") + 1, currentApp.length() );
            }
        }
        return currentApp;
    }

    /**
     * Builds {"msgId":"screencapture_image_file_info","fileName":name}, where name is the text
     * after the last "/". Example: ".../Screenshots/Screenshot_T.png" gives "Screenshot_T.png".
     * Returns null only on JSONException.
     */
    private String composeSendMessage(String filePath){
        String ret = null;
        try {
            JSONObject imageFileObj = new JSONObject();
            imageFileObj.put(MESSAGE_ID, MESSAGE_IMAGE_FILE_INFO);

            imageFileObj.put(KEY_FILE_NAME, filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length()));
            Logger.d("file name:" + imageFileObj.toString());

            ret = imageFileObj.toString();
        } catch (JSONException e) {
            Logger.e("error: " + e.getMessage());
            ret = null;
        }

        return ret;
    }

    private void playSoundVibration() {
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // Passes -1 as the repeat index, so the waveform plays once without looping, at maximum
        // magnitude.
        vibrator.vibrate(VibrationEffect.semCreateWaveform(HapticFeedbackConstants.semGetVibrationIndex(4), -1,
                VibrationEffect.SemMagnitudeType.TYPE_MAX));
    }
}
