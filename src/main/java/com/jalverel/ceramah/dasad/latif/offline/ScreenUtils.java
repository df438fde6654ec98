package com.jalverel.ceramah.dasad.latif.offline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * The screen's width in pixels in portrait: the smaller of its two sides.
     */
    static int getScreenWidth(final Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // On a 1080x1920 screen this gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Columns are adapted in landscape, where the screen is wider than in portrait.
     */
    static boolean canAdaptColumns(final Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
