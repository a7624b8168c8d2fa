/*
 * Runs once per player screen and checks the playlist context menu's ringtone, notification and
 * alarm entries from end to end. Each test opens the screen against a started AudioService and
 * picks an entry by its resolved string title. It then runs whatever SetRingtoneService intent the
 * screen queued by calling onHandleIntent directly, so the work finishes on the test thread.
 * Results are read from the MediaStoreStandIn provider registered as "media" and from
 * RingtoneManager's default URIs. A live-stream row, a missing write-settings grant and a denied
 * storage permission are the paths that must start no service, or start it only after the grant.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;

/** Each screen's context menu entries ringtone / notification sound / alarm sound, through SetRingtoneService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetRingtoneScreenTest {
    /**
     * Reuses PlayerScreenTest's screen list, so each test here runs once per screen name. The same
     * name prefixes the asset path read in assertSetToTheAssetTrack.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return PlayerScreenTest.screens();
    }

    private final String screen;
    private Application app;
    /**
     * Provider instance registered under the "media" authority. Assertions look rows up in it by
     * the URI that RingtoneManager reports as the default.
     */
    private MediaStoreStandIn mediaStore;
    /**
     * Kept so tearDown can hand the same controller back to PlayerScreenTest.close.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public SetRingtoneScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // A mounted external storage and a granted WRITE_EXTERNAL_STORAGE are the state every test
        // starts from. aDeniedStoragePermissionSetsNothing revokes the grant itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = PlayerScreenTest.open(app, PlayerScreenTest.startService(app), screen);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        PlayerScreenTest.close(controller);
    }

    /** Picks the context menu entry of this title on this playlist row. */
    private void select(int row, int title) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The recycler has no real window here, so it is measured and laid out by hand at 480 by
        // 2000 px. Without a layout pass there are no view holders for
        // findViewHolderForAdapterPosition to return.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        // A ContextMenuBuilder lets the row's own createContextMenu fill a menu, as a long press
        // would, which can then be searched.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem entry = null;
        // Matches on the resolved title text rather than an item id. If several items match, the
        // last one wins; if none match, entry stays null and null is passed on.
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                entry = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(entry);
        // Runs whatever the selection posted, such as a toast, a dialog or a permission request,
        // before the caller checks for it.
        ShadowLooper.idleMainLooper();
    }

    /** Runs SetRingtoneService with what the screen started, if it started it. */
    private boolean runStartedService() {
        // getNextStartedService consumes the queued intent, so each select needs its own call and
        // sees only the next start.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // Calling onHandleIntent on the built service runs the work synchronously, so the media
        // store and the defaults are filled when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        return true;
    }

    /** The default of the type is a media store row of that kind, a copy of the first asset track in the type's folder. */
    private void assertSetToTheAssetTrack(int type, String directory, String flag) throws Exception {
        ContentValues row = mediaStore.row(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly in the public folder for its type, for example
        // DIRECTORY_ALARMS for TYPE_ALARM.
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
        assertTrue(row.getAsBoolean(flag));
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        // Expected bytes come from the asset screen + "/track1.mp3", read in 4096-byte chunks
        // until read returns -1.
        InputStream in = app.getAssets().open(screen + "/track1.mp3");
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            asset.write(buffer, 0, n);
        }
        in.close();
        assertArrayEquals(asset.toByteArray(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void eachEntrySetsThatDefaultToACopyOfTheAssetTrack() throws Exception {
        // Each select is followed by its own service run, so every queued intent pairs with the
        // entry that produced it. All three entries target row 0.
        select(0, R.string.audio_context_menu_ringtone);
        assertTrue(runStartedService());
        select(0, R.string.audio_context_menu_notification_sound);
        assertTrue(runStartedService());
        select(0, R.string.audio_context_menu_alarm_sound);
        assertTrue(runStartedService());
        assertSetToTheAssetTrack(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertSetToTheAssetTrack(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertSetToTheAssetTrack(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void aLiveStreamIsRefused() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        int live = 0;
        // Every screen's playlist must hold a live-stream row for this test; the scan stops at the
        // first one found.
        while (!adapter.getItem(live).type.isLiveStream()) {
            live++;
        }
        select(live, R.string.audio_context_menu_notification_sound);
        // The refusal toast formats the notification-sound label into unable_to_set_live_stream,
        // and no service intent may be queued.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(runStartedService());
    }

    @Test
    public void withoutWriteSettingsTheExplanationComesFirstAndTheGrantContinues() throws Exception {
        // With WRITE_SETTINGS errored for this uid and package, picking an entry must show the
        // explanation dialog and start nothing.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        select(0, R.string.audio_context_menu_alarm_sound);
        assertFalse(runStartedService());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());

        // The op is allowed before RESULT_OK is delivered, so the grant is in place when the
        // result arrives. The pending alarm-sound request then has to start the service.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(runStartedService());
        assertSetToTheAssetTrack(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        // denyPermissions overrides the grant from setUp, so the selection must request exactly
        // WRITE_EXTERNAL_STORAGE at runtime.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(0, R.string.audio_context_menu_ringtone);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Answering PERMISSION_DENIED must leave no service started and the ringtone default still
        // null.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertFalse(runStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
