package com.samsung.android.watch.screencapture.util;

import android.os.Environment;
import android.os.StatFs;

public class FileSystemUtil {
    private static final String TAG = FileSystemUtil.class.getSimpleName();
    // 2 MB
    private static final long MIN_AVAILABLE_SIZE = 2097152L;

    /**
     * Checks storage availability.
     *
     * @return True if available else false
     */
    public static boolean checkAvailableStorage() {
        // The check is strictly greater than 2 MB (2 × 1024 × 1024 = 2097152 bytes), so exactly 2
        // MB free counts as unavailable.
        return getAvailableStorage() > MIN_AVAILABLE_SIZE;
    }

    /**
     * Returns available storage size for external storage
     *
     * @return Available storage size
     */
    public static long getAvailableStorage() {
        String dir = Environment.getExternalStorageDirectory().toString();
        StatFs stat = new StatFs(dir);
        // Free bytes are blocks times block size; for example, 1000 blocks of 4096 bytes gives
        // 4096000.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
