package com.zalledex.ringtone.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels for the current screen.
 */
public final class DpUtil {

    private DpUtil() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
