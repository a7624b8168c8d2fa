/*
 * Holds four int codes, 0 to 3, for when a pending action runs relative to an interstitial ad; the
 * private constructor keeps the class from being instantiated.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

/** When InterstitialHelperBase runs its pending action, as returned by getAdState(). */
final class ActionTiming {
    /** Before the ad is loaded. */
    static final int BEFORE_AD = 0;
    /** Right after loadAd returns. */
    static final int AFTER_SHOW = 1;
    /** Only when the ad fails. */
    static final int ON_AD_FAILED = 2;
    /** When the ad is shown or fails. */
    static final int ON_AD_RESULT = 3;

    private ActionTiming() {
    }
}
