package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** The "Play Mode" preference for showing user-set value as summary text. */
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflate the preference screen and attach it if it changed.
        PreferenceScreen screen = this.a_4.a(d_3, b());
        android.support.v7.preference.d manager = this.a_4;
        boolean changed;
        // The current screen is replaced only when a different screen is inflated. changed stays
        // false for the same instance.
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && screen != null) {
            b = true;
            // Message 1 is queued only if none is pending, so repeated calls post it once.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // This lookup must come after the screen is attached, because onResume uses the field
        // without a null check.
        this.playModePreference = (ListPreference) this.b().b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());

        if (prefs != null) {
            // The listener is active only between onResume and onPause, so changes made while
            // paused do not update summaries.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary is refreshed here because changes made while paused were not observed.
        this.playModePreference.a((CharSequence) this.playModePreference.f().toString());

        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());

        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = this.a(key);

        // Only list preferences get their summary updated; other keys are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.a(listPref.f());
        }
    }
}
