package com.mivorio.dev230101.app298731;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service: it loads no ads. The ad container is hidden instead, so it takes no
 * room on the screen.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Loads no ad and hides the container.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * No ad state is kept, so there is nothing to clear.
     */
    public static void reset() {
    }
}
