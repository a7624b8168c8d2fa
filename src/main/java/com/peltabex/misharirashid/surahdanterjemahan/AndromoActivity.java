/*
 * Subclasses fill in the abstract hooks and inherit a fixed onCreate order: super, their own
 * setContentView, the toolbar lookup, then the Up arrow. The settings entry reaches the menu only
 * through the three-argument onCreateOptionsMenu overload, which the screens call themselves.
 * Choosing it opens PodcastPreferences, while Up just finishes the screen, and every stop is
 * reported to AdManager.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the screen's layout, installs its toolbar as the action bar,
 * shows Up only when a parent screen can be reached, and adds the settings entry to the options
 * menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Must inflate the layout before onCreate looks up R.id.toolbar; if the toolbar is enabled but
     * missing from the layout, the lookup gives null and no toolbar is installed.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Read after setSupportActionBar so the Up arrow lands on the toolbar; when the theme has
        // no action bar and no toolbar was set this is null, and no arrow is shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called by the screens after they inflated their own menu; adds the settings entry. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // Using CATEGORY_SECONDARY as the order sorts the settings entry after the screen's own
        // items; the inflater and the flag are ignored.
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up ends this screen instead of starting a parent, so the user returns to whatever lies
        // below it on the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Colours of the toolbar; the screens apply their own colours in onCreate, so none call it. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }

    /** Up is offered when the screen names a parent screen. */
    public static class ParentChecker {
        /**
         * navigationStyle is ignored; a null or empty parent list, or an activity that is not an
         * AndromoActivity, gives false.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }
}
