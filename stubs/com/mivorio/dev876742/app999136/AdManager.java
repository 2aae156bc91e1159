package com.mivorio.dev876742.app999136;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads and only marks the
 * banner area of a screen, so the screens' code runs as it would with ads.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null && layout.getChildCount() == 0) {
            TextView banner = new TextView(activity);
            banner.setText(R.string.ad_banner_placeholder);
            layout.addView(banner);
        }
    }

    /**
     * A screen comes back to the front; a real ad service would refresh its banners here.
     */
    static void onActivityRestart() {
    }
}
