/*
 * Runs as a JUnit test only to walk the app, with no assertions. It resolves every launcher
 * activity in the package, builds each one, hands the shared AudioService that screen's queued
 * starts, and prints the playlist rows, the live stream's track info and the play/pause state.
 * Each screen is then drawn with native graphics at the configured w400dp-h640dp-xhdpi size into a
 * bitmap. The bitmap is saved as a PNG named after the activity's simple class name.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app with Robolectric standing in for the Android host: builds every launcher screen of
 * the manifest, lets its playlist manager answer, prints what the screen shows (with the live stream's track
 * info) and saves a picture
 * of it as target/screens/NAME.png. Not part of the test run; started with
 * mvn -B -ntp -q test -Dtest=StartApp 2>/dev/null (stderr carries Robolectric's broadcast trace)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One service is started up front and shared by every screen. deliverStartedServices feeds
        // it each screen's queued starts after setup.
        AudioService service = PlayerScreenTest.startService(app);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        // setPackage limits the launcher query to this app. Each returned class name is loaded by
        // reflection and must be an Activity subclass.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();
            PlayerScreenTest.deliverStartedServices(app, service);
            System.out.println("== " + screen.getTitle() + " (" + info.activityInfo.name + ")");
            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            int live = -1;
            // A screen without an adapter prints no rows. Rows print 1-based, and live ends as the
            // index of the last live-stream row, or -1 when there is none.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                AudioItem item = adapter.getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description + " [" + item.uri + "]");
                live = item.type.isLiveStream() ? i : live;
            }
            if (live >= 0) {
                printTrackInfo(screen, live);
            }
            // A visible pause button is read as "playing"; anything else prints "play".
            boolean playing = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
            System.out.println("  now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                    + "; button: " + (playing ? "pause" : "play"));

            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. The quality value 100 is ignored
            // for lossless PNG.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // Keeps the text after the last dot of the activity name, so a.b.Foo is saved as
            // Foo.png.
            File file = new File(dir, info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1) + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file);
        }
    }

    /** Picks "Track info" from the row's context menu and prints the dialog it ends in. */
    private static void printTrackInfo(Activity screen, int row) throws InterruptedException {
        // The row index travels as the menu item id, with group id 6, the same pair TrackInfoTest
        // passes for this entry.
        RoboMenuItem trackInfo = new RoboMenuItem(row);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time, until
        // a dialog holding shoutcast_text exists. A progress dialog shown first does not end the
        // wait.
        for (int i = 0; i < 500 && (dialog == null || dialog.findViewById(R.id.shoutcast_text) == null); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog();
        }
        TextView status = dialog == null ? null : (TextView) dialog.findViewById(R.id.shoutcast_text);
        // On timeout this prints "no answer". Otherwise it prints the title and status with line
        // separators flattened to " / ", so each answer stays on one line.
        System.out.println("  track info of row " + (row + 1) + ": " + (status == null ? "no answer"
                : ((TextView) dialog.findViewById(R.id.title_text)).getText() + " / " + status.getText())
                .toString().replace(System.getProperty("line.separator"), " / "));
        if (dialog != null) {
            // Dismissed so the next screen does not start with this dialog still showing.
            dialog.dismiss();
        }
    }
}
