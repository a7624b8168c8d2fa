/*
 * Gives the screens their ad hooks. setupAdLayout sets the passed layout to GONE so it takes no
 * room, and skips a null layout. refresh, onActivityStop and onInterstitialEvent return at once,
 * and AndromoActivity.onStop calls onActivityStop on every stop.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is reached. The banner space is hidden and the
 * other calls do nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void setupAdLayout(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onInterstitialEvent() {
    }
}
