package com.samsung.android.watch.screencapture.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageUtils {

    /**
     * Crops the bitmap to the circle inscribed in it, as the round watch face shows it.
     *
     * @param bitmap captured bitmap, which may be marked opaque
     * @return a new bitmap of the same size, transparent outside the centred circle whose radius is
     *         half the shorter side
     */
    public static Bitmap cropCircle(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float radius = Math.min(width, height) / 2f;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel centres are compared with the circle's centre.
                float dx = x + 0.5f - width / 2f;
                float dy = y + 0.5f - height / 2f;
                if (dx * dx + dy * dy > radius * radius) {
                    pixels[y * width + x] = Color.TRANSPARENT;
                }
            }
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setHasAlpha(true);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }
}
