package com.szsicod.print.utils;

import android.graphics.Bitmap;

/**
 * Small replacement for the printer vendor's bitmap utilities (stubs/).
 */
public class BitmapUtils {
    public static Bitmap reSize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
