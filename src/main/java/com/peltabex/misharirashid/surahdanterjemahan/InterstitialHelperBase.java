package com.peltabex.misharirashid.surahdanterjemahan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Runs a pending action before, during or after an interstitial ad. Subclasses report the timing
 * through getAdState() and call onAdShown or onAdFailed.
 */
public abstract class InterstitialHelperBase {
    boolean enabled = true;

    private Runnable pendingAction;

    static Context appContext;
    /** Item reported by AudioService when playback paused. */
    static AudioItem currentItem;
    static boolean isActive;
    /** Set while waiting for AudioService to report that playback paused. */
    static boolean waitingForPause;

    /** Receiver for AudioService state change broadcasts. */
    private static AudioServiceReceiver audioReceiver;

    static void registerAudioReceiver(Context context) {
        // Only one receiver is registered per process. Repeat calls do nothing until
        // unregisterAudioReceiver clears it.
        if (audioReceiver == null) {
            // Listen for state changes broadcast by AudioService.
            IntentFilter filter = new IntentFilter("com.peltabex.misharirashid.surahdanterjemahan.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new InterstitialHelperBase.AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }
    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException if this context never registered
            // the receiver. The field is cleared either way so a later register call can succeed.
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException argEx) {
                argEx.printStackTrace();
            }

            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        // The action is cleared after running, so it runs at most once per show(), and later
        // callbacks find nothing to run.
        Runnable action = pendingAction;
        if (action != null) {
            action.run();
            pendingAction = null;
        }
    }

    protected abstract int getAdState();

    protected abstract boolean canShow(Activity activity);

    /**
     * Stores the action and runs it before or after the ad, depending on {@link #getAdState()}.
     *
     * @param activity the {@code Activity} used for showing the ad.
     * @param action Action to run - to show the Surah the user requested.
     * @return the result of {@link #loadAd(Activity)}.
     */
    public final boolean show(Activity activity, Runnable action) {
        // This overwrites any action still pending from an earlier show() that never got a result.
        pendingAction = action;
        if (getAdState() == ActionTiming.BEFORE_AD) {
            runPendingAction();
            AdManager.onInterstitialEvent();
        }
        boolean result = loadAd(activity);

        // If the load fails, the action runs so the user still reaches the Surah. With BEFORE_AD
        // it has already run and been cleared, so it does not run twice.
        if (!result || getAdState() == ActionTiming.AFTER_SHOW) {
            // Ad not shown, or the action is set to run right after showing.
            runPendingAction();
            AdManager.onInterstitialEvent();
        }
        return result;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean loadAd(Activity contextActivity);

    protected abstract void load();

    protected void onAdClosed() {}

    /**
     * Records the current item when AudioService reports that playback paused.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.peltabex.misharirashid.surahdanterjemahan.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String playBackState = intent.getStringExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.STATE");
                // Called when receiving a message from AudioService.
                switch (AudioService.PlaybackState.valueOf(playBackState)) {
                    case Paused:
                        // Only the first Paused broadcast after waitingForPause is set records the
                        // item; later ones leave currentItem unchanged.
                        if (waitingForPause) {
                            currentItem = intent.getParcelableExtra("com.peltabex.misharirashid.surahdanterjemahan.extra.CURRENT_ITEM");
                            waitingForPause = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    protected final void onAdFailed() {
        // ON_AD_FAILED and ON_AD_RESULT run the action on failure. AdManager is notified in every
        // case.
        if (getAdState() == ActionTiming.ON_AD_FAILED
            || getAdState() == ActionTiming.ON_AD_RESULT) {
            runPendingAction();
        }
        AdManager.onInterstitialEvent();
    }

    protected final void onAdShown() {
        // Only ON_AD_RESULT runs the action when the ad is shown. The other timings run it
        // elsewhere or not at all.
        if (getAdState() == ActionTiming.ON_AD_RESULT) {
            runPendingAction();
        }
        AdManager.onInterstitialEvent();
    }
}
