package com.mivorio.dev876742.app999136;

import android.content.Context;

/**
 * The app's accent colour.
 */
final class AppColors {

    private AppColors() {
    }

    static int resolve(Context context) {
        return ThemeUtils.resolveAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The colour as a reader sees it written, for example "#FF4081".
     */
    static String getName(Context context, int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
