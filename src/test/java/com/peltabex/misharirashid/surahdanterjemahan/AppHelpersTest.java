/*
 * Robolectric checks of two app helpers: which store link Market219467 opens, and the decode
 * format Glide is set up with.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a fake activity for ACTION_VIEW on exactly this uri, so the shadow package manager
     * resolves it.
     */
    private void installViewerFor(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void marketLinkOpensStoreAppOrElseWebPage() {
        // With checking on, starting an activity that nothing resolves throws, so every started
        // intent is one that had a handler.
        shadowOf(app).checkActivities(true);
        String link = app.getString(R.string.Market219467_sublink);
        installViewerFor("http://play.google.com/store/apps/" + link);
        new Market219467().runIntent(app);
        assertEquals("http://play.google.com/store/apps/" + link, shadowOf(app).getNextStartedActivity().getDataString());

        // Once the market link is also resolvable it is chosen instead, so the web page is only
        // the fallback.
        installViewerFor("market://" + link);
        new Market219467().runIntent(app);
        assertEquals("market://" + link, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void glideAppliesGlideConfigurationFromManifest() throws Exception {
        // getDecodeFormat isn't public, so it is reached by reflection on the instance that
        // Glide.get builds.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
    }
}
