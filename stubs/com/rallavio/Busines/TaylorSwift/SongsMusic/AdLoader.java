package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ad and leaves the
 * ad space empty and hidden.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /**
     * Would load an ad into the layout; the stand-in hides the empty layout.
     */
    public static void load(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Would fetch a new ad; the stand-in has none.
     */
    public static void refresh() {
    }
}
