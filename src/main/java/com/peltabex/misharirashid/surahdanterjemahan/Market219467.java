/*
 * Opens a store page for the link held in the Market219467_sublink string resource, picking the
 * Amazon, alternative-store or Google Play form of the address. Each branch returns after its own
 * attempt, so only one store is ever tried. Each attempt passes MarketLinks.openMarket an
 * app-store URI and a web URI.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.Context;
import android.widget.Toast;

public class Market219467 {
    public void runIntent(Context context) {
        String market_link = context.getApplicationContext().getResources().getString(R.string.Market219467_sublink);
        if (MarketLinks.isAmazon()) {
            String pkg = MarketLinks.packageFromLink(market_link);
            // An empty package name gives no usable Amazon address, so a toast is shown and
            // nothing opens.
            if (pkg.length() > 0) {
                String amazonStore = "amzn://apps/" + pkg;
                String storeWeb = "http://www.amazon.com/gp/mas/dl/" + pkg;
                MarketLinks.openMarket(context, amazonStore, storeWeb);
                return;
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (MarketLinks.isAlternativeStore()) {
            String alternativeUri = MarketLinks.alternativeStoreUri(context, market_link);
            // A null or empty URI opens nothing, but the method still returns here, so the Play
            // branch below is skipped.
            if (alternativeUri != null && !alternativeUri.equals("")) {
                MarketLinks.openMarket(context, alternativeUri, alternativeUri);
            }
            return;
        }
        String marketUri = "market://" + market_link;
        String webUri = "http://play.google.com/store/" + market_link;
        if (market_link.startsWith("details?") || market_link.startsWith("developer?")) {
            webUri = "http://play.google.com/store/apps/" + market_link;
        } else if (market_link.startsWith("dev?")) {
            webUri = "https://play.google.com/store/apps/" + market_link;
        }
        MarketLinks.openMarket(context, marketUri, webUri);
    }
}
