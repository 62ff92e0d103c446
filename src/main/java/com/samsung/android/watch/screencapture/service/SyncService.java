/*
 * Receives files pushed over the Wearable channel API and closes channels once outgoing transfers
 * finish. onCreate starts a HandlerThread whose Handler runs the posted jobs off the main thread,
 * and onDestroy quits it. For channel paths under SYNC_URI_PATH, onChannelOpened maps the rest of
 * the path to a file inside the app's external files directory. It pre-creates that file and hands
 * its Uri to DataLayerUtil.receiveFileByChannel.
 */
package com.samsung.android.watch.screencapture.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.samsung.android.watch.screencapture.util.DataLayerUtil;
import com.samsung.android.watch.screencapture.util.Logger;

import java.io.File;
import java.io.IOException;

public class SyncService extends WearableListenerService {

    private HandlerThread mThread;
    private Handler mHandler;
    public static final String SYNC_URI_PATH = "/w_apps_screen_capture";

    public SyncService() {
        Logger.d("SyncService()");
    }

    @Override
    public void onCreate() {
        Logger.d("onCreate()");
        super.onCreate();
        // The handler and thread must exist before any start or channel callback posts work to
        // mHandler.
        mThread = new HandlerThread("SyncThread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            Logger.e("action is null !!");
        } else {
            Logger.d("onStartCommand: " + startId + ", action: " + intent.getAction());

            // Only a log line is posted here; starts with a null intent or action post nothing.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("running onStartCommand job");
                }
            });
        }

        // Asks the system to recreate the service after it is killed, in which case onStartCommand
        // may get a null intent, which is handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d("onDestroy()");
        mThread.quit();
        super.onDestroy();
    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo) {
        Logger.d("onCapabilityChanged : "+capabilityInfo.getName() + " / : " + capabilityInfo.getNodes().toString());
    }

    @Override
    public void onChannelOpened(@NonNull final ChannelClient.Channel channel) {
        Logger.d("@onChannelOpened: " + channel.toString());

        // Channels with other paths are ignored here, and no file is created for them.
        if(channel.getPath().startsWith(SYNC_URI_PATH) == true)
        {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("running onStartCommand job");
                    // receive the file
                    Uri uri = getFileUri(channel);
                    if (uri == null) {
                        return;
                    }
                    // The listener only logs that receiving began; completion is reported later
                    // through onInputClosed.
                    DataLayerUtil.receiveFileByChannel(channel, getApplicationContext(), uri, task -> {
                        Logger.d("file receiving start " + uri.getPath());
                    });
                }
            });
        }
    }

    @Override
    public void onInputClosed(@NonNull ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
        super.onInputClosed(channel, closeReason, appSpecificErrorCode);
        // Resolves the same path again, for the sync paths that onChannelOpened receives on.
        // createNewFile leaves an existing file untouched and returns false.
        Uri uri = channel.getPath().startsWith(SYNC_URI_PATH) ? getFileUri(channel) : null;
        Logger.d("receiving file is completed! " + (uri == null ? channel.getPath() : uri.getPath()));
    }

    @Override
    public void onOutputClosed(@NonNull ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
        super.onOutputClosed(channel, closeReason, appSpecificErrorCode);
        Logger.d("sending file is completed! " + channel.getPath());
        // Closing through ChannelClient releases the channel after this side finishes sending.
        // Only success is logged.
        Wearable.getChannelClient(getApplicationContext()).close(channel)
                .addOnSuccessListener(result -> Logger.d("channel close successfully: " + channel));

    }

    private Uri getFileUri(ChannelClient.Channel channel) {
        // Strips the prefix and the character after it, so "/w_apps_screen_capture/a.png" becomes
        // "a.png". A path no longer than the prefix names no file and gives null.
        if (channel.getPath().length() <= SYNC_URI_PATH.length()) {
            return null;
        }
        String relativePath = channel.getPath().substring(SYNC_URI_PATH.length() + 1);

        return getUriToReceiveFile(getApplicationContext(), relativePath);
    }

    private Uri getUriToReceiveFile(Context context, String relativePath) {
        // Falls back to the root of shared external storage when the app-specific directory is
        // unavailable.
        File sharedFilesDir = context.getExternalFilesDir("");
        String filePathRoot = (sharedFilesDir == null) ? Environment.getExternalStorageDirectory().getPath(): sharedFilesDir.getPath();

        if(sharedFilesDir == null) {
            Logger.e("getExternalFilesDir is null !!");
        }

        File file = new File(filePathRoot, relativePath);
        // Canonical paths resolve ".." and links, so a relative path such as "../x" that leaves
        // the root returns null before any file is created.
        if (!isInsideDirectory(new File(filePathRoot), file)) {
            Logger.e("invalid file path: " + relativePath);
            return null;
        }
        try {
            // An existing file is kept and reused; a creation error is logged and the Uri is still
            // returned.
            Logger.d(" create file result: " + file.createNewFile());
        } catch (IOException e) {
            Logger.e("createNewFile error: " + e);
        }
        return Uri.fromFile(file);
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator in the prefix stops a sibling such as "/root2/f" from matching
            // "/root". The root itself also fails this check, so an empty relative path gives
            // null.
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            Logger.e("getCanonicalPath error: " + e);
            return false;
        }
    }

}
