/*
 * Preference screen loaded from the podcast_preferences XML that shows the chosen entry of a list
 * preference as its summary. It listens for preference changes only between onResume and onPause,
 * and refreshes the play-mode summary on each resume to cover changes made while it was not
 * listening.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** The "Play Mode" preference for showing user-set value as summary text. */
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The key must match the one PodcastPreferences.getDefaultPlayMode reads.
        this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            // Unregistering here pairs with the registration in onResume, so the fragment gets no
            // callbacks while paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Changes made while paused were never delivered, so the summary is rebuilt from the
        // current entry.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = this.findPreference(key);

        // Only list preferences get their summary updated, and changed keys that are not on this
        // screen give null and are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}
