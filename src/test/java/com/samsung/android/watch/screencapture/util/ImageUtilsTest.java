/*
 * Checks cropCircle on a 40x20 bitmap with a red left half and a blue right half, so a kept
 * pixel's colour shows which side it came from. The size must not change, and only the circle of
 * radius 10 around the centre survives.
 */
package com.samsung.android.watch.screencapture.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void cropCircleKeepsTheInscribedCircleAndClearsTheCorners() {
        // 40x20, red left half and blue right half, marked opaque as a capture is.
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                source.setPixel(x, y, Color.RED);
            }
        }
        // The output must still be transparent outside the circle, because cropCircle builds a new
        // ARGB bitmap that has alpha.
        source.setHasAlpha(false);

        Bitmap cropped = ImageUtils.cropCircle(source);

        assertEquals(40, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
        // Pixel centre (0.5, 0.5) lies 19.5 and 9.5 from the centre, and 380.25 + 90.25 is more
        // than 100.
        assertEquals(Color.TRANSPARENT, cropped.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, cropped.getPixel(39, 19));
        // Radius 10 around (20, 10): (12, 10) is inside, (9, 10) is outside though on the bitmap.
        assertEquals(Color.BLUE, cropped.getPixel(20, 10));
        assertEquals(Color.RED, cropped.getPixel(12, 10));
        // Pixel centre 9.5 gives dx -10.5, and 110.25 is more than 100. At x 12, dx is -7.5 and dy
        // 0.5, and 56.5 is less than 100.
        assertEquals(Color.TRANSPARENT, cropped.getPixel(9, 10));
    }
}
