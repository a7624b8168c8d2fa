/*
 * Always answers index 0, and for any index returns the app's name from R.string.app_name, so the
 * name shown never depends on the index.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.Context;

/** What the screens are "listening to" when no track can be named: the app itself. */
public final class AppColors {
    private AppColors() {
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }

    public static String getSourceName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
