/*
 * Store link helpers. The store checks are fixed to false, packageFromLink reads the id query
 * parameter, and openMarket tries the store uri, then the web uri, then shows a toast.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Store links for Market219467. This build is for Google Play only: no Amazon or other store. */
public final class MarketLinks {
    private MarketLinks() {
    }

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isAlternativeStore() {
        return false;
    }

    /** The package id of a link such as "details?id=pkg", or "" when it names none. */
    public static String packageFromLink(String link) {
        // Prefixing a scheme makes the link parse as a hierarchical uri:
        // "details?id=com.example.app" yields "com.example.app", and "details" yields "".
        String pkg = Uri.parse("market://" + link).getQueryParameter("id");
        return pkg != null ? pkg : "";
    }

    /** No alternative store here. */
    public static String alternativeStoreUri(Context context, String link) {
        return null;
    }

    /** Opens uri; when no app answers it, opens fallbackWebUri instead. */
    public static void openMarket(Context context, String uri, String fallbackWebUri) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // activity, such as the application context.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackWebUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                // Reached only when neither uri has a handler.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
