package com.mivorio.dev876742.app999136;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours of the app's themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme an attribute refers to, or 0 when it refers to none.
     */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary and secondary text colours of a theme; 0 where the theme has none.
     */
    static int[] loadThemePalette(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes,
                new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
        int[] palette = { values.getColor(0, 0), values.getColor(1, 0) };
        values.recycle();
        return palette;
    }

    static int primaryFromPalette(int[] palette) {
        return palette[0];
    }

    static int secondaryFromPalette(int[] palette, int primary) {
        return palette[1] != 0 ? palette[1] : primary;
    }

    static int resolveAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }
}
