package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Facts of the screen that layouts choose by.
 */
public class ScreenUtils {
    /** True for a screen of size large or more. */
    public static boolean isLargeScreen(Context context) {
        // screenLayout also packs other flags, and the mask keeps only the size bits.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small to xlarge, so this test also accepts xlarge.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The larger of the display's width and height, in pixels. */
    public static int getMaxScreenDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the larger side gives the same value in portrait and in landscape.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
