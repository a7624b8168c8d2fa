/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an Up button. It also
 * reads the stored default play mode, and it tells AdManager when the activity stops.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    /** {@link android.support.v7.widget.Toolbar} for this activity. */
    protected Toolbar toolbar;

    /**
     * Get default play mode from SharedPreferences.
     * @return the stored play mode, or {@code STREAM} if no preferences are available.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        // STREAM is used when no preferences object is available.
        PlayerType result = PlayerType.STREAM;

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            // The stored string must exactly match a PlayerType constant name, or valueOf throws
            // IllegalArgumentException.
            result = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Using replace rather than add keeps a single fragment in the container when onCreate
        // runs again.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        // Set up the toolbar.
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);

        // The toolbar is used only if the layout has one. Otherwise getSupportActionBar may return
        // the theme's bar or null, which is checked below.
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        }

        // Set up the action bar.
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayUseLogoEnabled(false);

            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);

            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);

            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes this screen instead of navigating to a parent activity, and the item is still
        // passed to the superclass.
        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdManager is told each time this screen stops.
        AdManager.onActivityStop(this);
    }
}
