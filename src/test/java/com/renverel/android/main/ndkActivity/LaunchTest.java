/*
 * Checks the game's launch from the first start through engine input. This covers installing the
 * bootstrap folder, moving legacy storage into the app's scoped folder, and stopping when storage,
 * space or permission fails. It then covers routing touches, keys, soft-keyboard text, pause,
 * resume and deep links into the engine. Each test resets Engine's record first, launches through
 * GameStart or Engine.launchGame, and compares the lines the engine shadows recorded or the files
 * on the shadowed storage. A failed launch shows as a finishing activity with a null glView, since
 * GameStart.launch returns without failing when the view never appears.
 */
package com.renverel.android.main.ndkActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.ea.games.simsfreeplay.GameActivity;
import com.ea.games.simsfreeplay_rowpk.R;
import com.ea.nimble.ApplicationLifecycle;
import com.renverel.android.tools.LocalNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        Engine.reset();
    }

    private static File installFolder(NdkActivity activity) {
        // The bootstrap goes under published_bootstrap in whatever folder the activity's tools
        // report as external storage, which after the legacy move is the scoped folder.
        return new File(activity.getTools().getExternalStorageDir(), "published_bootstrap");
    }

    @Test
    public void launchInstallsBootstrapAndStartsEngineOnGlThread() throws Exception {
        NdkActivity activity = Engine.launchGame(GameStart.launcherIntent()).get();

        assertTrue(new File(installFolder(activity), "readme.txt").isFile());
        // The installed version is saved in GamePrefsFile under BootstrapVersion; it stays empty
        // when the install is refused, as in entryWhoseRealPathLeavesFolderStopsInstall.
        assertEquals("1.0 (1)", activity.getSharedPreferences("GamePrefsFile", 0).getString("BootstrapVersion", ""));
        // Init must be the engine's first call and OnEvent code 0 its second.
        assertTrue(Engine.calls.get(0).startsWith("Init "));
        assertEquals("OnEvent 0 -1 0 0", Engine.calls.get(1));
        assertEquals(2, NdkActivity.engineState);
        assertNotNull(activity.glThread);

        // Drawing a frame calls the engine's Render.
        activity.renderer.onDrawFrame(GameStart.GL);
        assertTrue(Engine.calls.contains("Render"));
    }

    @Test
    public void sameVersionReusesInstalledBootstrap() throws Exception {
        Intent intent = GameStart.launcherIntent();
        // Only launched, not started: the bootstrap is installed during launch, as the legacy
        // test's readme check also shows.
        NdkActivity first = GameStart.launch(intent).get();
        File marker = new File(installFolder(first), "kept.txt");
        // A file the install does not ship; the second launch, with the same stored version, must
        // leave it in place.
        assertTrue(marker.createNewFile());

        NdkActivity second = GameStart.launch(intent).get();
        assertNotNull(second.glView);
        assertTrue(marker.exists());
    }

    @Test
    public void legacyStorageIsMovedToScopedStorage() throws Exception {
        // The folder named after the package at the root of external storage is the legacy
        // location.
        File legacy = new File(Environment.getExternalStorageDirectory(), "com.ea.games.simsfreeplay_rowpk");
        assertTrue(new File(legacy, "saves").mkdirs());
        Files.write(new File(legacy, "saves/town.dat").toPath(), new byte[] {1, 2, 3});

        NdkActivity activity = GameStart.launch(GameStart.launcherIntent()).get();
        File scoped = activity.getExternalFilesDir(null);
        // After the move the tools report the scoped folder as their storage root.
        assertEquals(scoped.getAbsolutePath(), activity.getTools().getExternalStorageDir());
        // The three bytes arrive intact and the legacy folder is removed entirely.
        assertEquals(3, new File(scoped, "saves/town.dat").length());
        assertFalse(legacy.exists());
        assertTrue(new File(installFolder(activity), "readme.txt").isFile());
    }

    @Test
    public void legacyFileThatCannotBeMovedIsKeptAndLaunchStops() throws Exception {
        File legacy = new File(Environment.getExternalStorageDirectory(), "com.ea.games.simsfreeplay_rowpk");
        assertTrue(new File(legacy, "saves").mkdirs());
        Files.write(new File(legacy, "saves/town.dat").toPath(), new byte[] {1, 2, 3});
        // A folder of that name already in scoped storage makes the move fail.
        File scoped = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The nested old folder makes saves/town.dat a non-empty directory on the scoped side.
        assertTrue(new File(scoped, "saves/town.dat/old").mkdirs());

        NdkActivity activity = GameStart.launch(GameStart.launcherIntent()).get();
        // The legacy file keeps its three bytes, the activity finishes, and no game view is made.
        assertEquals(3, new File(legacy, "saves/town.dat").length());
        assertTrue(activity.isFinishing());
        assertEquals(null, activity.glView);
    }

    @Test
    public void entryWhoseRealPathLeavesFolderStopsInstall() throws Exception {
        // The storage folder is a link to another folder, so each entry's real path leaves it.
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File elsewhere = Files.createTempDirectory("elsewhere").toFile();
        // Deleting the empty scoped folder frees its name for the link.
        assertTrue(folder.delete());
        Files.createSymbolicLink(folder.toPath(), elsewhere.toPath());

        NdkActivity activity = GameStart.launch(GameStart.launcherIntent()).get();
        assertFalse(new File(elsewhere, "published_bootstrap/readme.txt").exists());
        // Nothing is written through the link and no version is stored.
        assertEquals("", activity.getSharedPreferences("GamePrefsFile", 0).getString("BootstrapVersion", ""));
        assertTrue(activity.isFinishing());
        assertEquals(null, activity.glView);
    }

    @Test
    public void tooLittleSpaceShowsDialogAndDismissEndsActivity() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1000 blocks with only one free and available, too little for the bootstrap.
        ShadowStatFs.registerStats("/", 1000, 1, 1);
        // Built directly rather than through GameStart.launch, which would register 262144 free
        // blocks over these stats.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, GameStart.launcherIntent()).setup().get();
        AlertDialog dialog = null;
        // Polled for about five seconds at most while the main looper idles, as the dialog may
        // appear after setup returns.
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        }
        assertEquals(activity.getString(R.string.bootstrap_device_full), shadowOf(dialog).getMessage().toString());
        assertFalse(new File(installFolder(activity), "readme.txt").exists());

        // Once the posted work runs, dismissing the dialog finishes the activity.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unmountedStorageAsksPermissionAndRefusalExplains() {
        // With storage removed the launch installs nothing and requests the write permission under
        // request code 12346.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, GameStart.launcherIntent()).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(12346, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The refusal, delivered under that same code, shows the revoked-storage message, and the
        // game view is never made.
        activity.onRequestPermissionsResult(12346, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.permission_storage_revoked), shadowOf(dialog).getMessage().toString());
        assertEquals(null, activity.glView);
    }

    /** The first finger held at (300, 500), the second acting at (400, 600). */
    private static MotionEvent secondFinger(int action) {
        // Index 0 keeps the default id 0 and index 1 gets id 1, so pointer ids match indexes.
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        points[0].x = 300;
        points[0].y = 500;
        points[1].x = 400;
        points[1].y = 600;
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, marking
        // the second finger as the one acting (<< binds tighter than |); the trailing arguments
        // are meta state, button state, x and y precision of 1, device id, edge flags, source and
        // flags.
        return MotionEvent.obtain(0, 0, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, pointers, points,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesAndKeysReachEngineOnceLoaded() throws Exception {
        NdkActivity activity = Engine.launchGame(GameStart.launcherIntent()).get();
        // The list is not cleared again before the first check, which shows that the touch and key
        // sent during the splash never reached the engine.
        Engine.calls.clear();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 500, 0);

        // The splash is up until the engine ends its loading: the touch is swallowed.
        assertTrue(activity.glView.dispatchTouchEvent(down));
        activity.glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

        // Lowering the loading count ends the splash; idling lets that take effect before more
        // input is sent.
        activity.changeLoadingCount(-1);
        shadowOf(Looper.getMainLooper()).idle();
        // A second finger goes down and up while the first is held.
        activity.glView.dispatchTouchEvent(down);
        activity.glView.dispatchTouchEvent(secondFinger(MotionEvent.ACTION_POINTER_DOWN));
        activity.glView.dispatchTouchEvent(secondFinger(MotionEvent.ACTION_POINTER_UP));
        activity.glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 500, 0));
        // Input reaches the engine asynchronously, so the test waits for the last expected line,
        // code 25 from the final up, before reading the whole list.
        Engine.await("OnEvent 25");
        // Coordinates are packed as x << 16 | y: the first finger at (300, 500) gives 300 * 65536
        // + 500 = 19661300, the second 400 * 65536 + 600 = 26215000.
        int second = 400 << 16 | 600;
        assertEquals(Arrays.asList("OnEvent 23 0 0 19661300", "OnEvent 1284 1 0 " + second,
                "OnEvent 1286 1 0 " + second, "OnEvent 25 0 0 19661300"), Engine.calls);
        Engine.calls.clear();

        activity.glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // 29 is KeyEvent.KEYCODE_A; key lines carry pointer id -1 and coordinates 0.
        assertEquals("OnEvent 257 -1 29 0", Engine.await("OnEvent 257"));
        assertEquals("OnEvent 258 -1 29 0", Engine.await("OnEvent 258"));
        // Exactly two lines, one per key event.
        assertEquals(2, Engine.calls.size());

        // Back reaches the engine as key 4, KEYCODE_BACK, and the activity keeps running.
        activity.onBackPressed();
        assertEquals("OnEvent 257 -1 4 0", Engine.await("OnEvent 257 -1 4"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void softKeyboardTextArrivesAsKeyEvents() throws Exception {
        NdkActivity activity = Engine.launchGame(GameStart.launcherIntent()).get();
        activity.changeLoadingCount(-1);
        shadowOf(Looper.getMainLooper()).idle();
        Engine.calls.clear();

        // Committed text is split into characters, each sent as a 257 line then a 258 line with
        // that letter's key code.
        activity.glView.onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        Engine.await("OnEvent 258 -1 " + KeyEvent.KEYCODE_I);
        assertEquals(Arrays.asList("OnEvent 257 -1 " + KeyEvent.KEYCODE_H + " 0", "OnEvent 258 -1 " + KeyEvent.KEYCODE_H + " 0",
                "OnEvent 257 -1 " + KeyEvent.KEYCODE_I + " 0", "OnEvent 258 -1 " + KeyEvent.KEYCODE_I + " 0"), Engine.calls);
    }

    @Test
    public void pauseAndResumeMoveEngineAndPlayTimeLeavesPauseOut() throws Exception {
        Intent intent = GameStart.launcherIntent();
        ActivityController<GameActivity> controller = Engine.launchGame(intent);
        NdkActivity activity = controller.get();
        long playedBefore = activity.getPlayTimeMillis();

        controller.pause();
        // Pausing sends OnEvent code 2, pauses the FModPlayer and moves the lifecycle state to
        // paused.
        Engine.await("OnEvent 2 -1 0 0");
        assertTrue(Engine.calls.contains("FModPlayer.setPaused true"));
        assertEquals("paused", ApplicationLifecycle.getState());
        // Five seconds pass on the main looper's clock while the game is paused.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        controller.resume();
        Engine.await("FModPlayer.setPaused false");
        assertTrue(Engine.calls.contains("OnEvent 3 -1 0 0"));
        assertEquals("resumed", ApplicationLifecycle.getState());
        // Play time grew by less than a second across those five paused seconds, so the paused
        // span is not counted.
        assertTrue(activity.getPlayTimeMillis() - playedBefore < 1000);
    }

    @Test
    public void linkOfAppSchemeOpensGameAndCarriesNotificationName() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("townlife://open/shop"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .putExtra("LocalNotificationName", "reminder");
        // The manifest must route a browsable view of this scheme to GameActivity.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(GameActivity.class.getName(), resolved.activityInfo.name);
        Engine.launchGame(intent);

        // The intent's extra lands in the static LocalNotification.NotificationName, and the full
        // link is handed to setDLLaunchUrl.
        assertEquals("reminder", LocalNotification.NotificationName);
        assertEquals("setDLLaunchUrl townlife://open/shop", Engine.await("setDLLaunchUrl"));
    }
}
