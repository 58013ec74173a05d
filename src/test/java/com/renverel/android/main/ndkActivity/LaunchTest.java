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
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        Engine.reset();
    }

    private static File installFolder(NdkActivity activity) {
        return new File(activity.getTools().getExternalStorageDir(), "published_bootstrap");
    }

    @Test
    public void launchInstallsBootstrapAndStartsEngineOnGlThread() throws Exception {
        NdkActivity activity = Engine.launchGame(GameStart.launcherIntent()).get();

        assertTrue(new File(installFolder(activity), "readme.txt").isFile());
        assertEquals("1.0 (1)", activity.getSharedPreferences("GamePrefsFile", 0).getString("BootstrapVersion", ""));
        assertTrue(Engine.calls.get(0).startsWith("Init "));
        assertEquals("OnEvent 0 -1 0 0", Engine.calls.get(1));
        assertEquals(2, NdkActivity.engineState);
        assertNotNull(activity.glThread);

        activity.renderer.onDrawFrame(GameStart.GL);
        assertTrue(Engine.calls.contains("Render"));
    }

    @Test
    public void sameVersionReusesInstalledBootstrap() throws Exception {
        Intent intent = GameStart.launcherIntent();
        NdkActivity first = GameStart.launch(intent).get();
        File marker = new File(installFolder(first), "kept.txt");
        assertTrue(marker.createNewFile());

        NdkActivity second = GameStart.launch(intent).get();
        assertNotNull(second.glView);
        assertTrue(marker.exists());
    }

    @Test
    public void legacyStorageIsMovedToScopedStorage() throws Exception {
        File legacy = new File(Environment.getExternalStorageDirectory(), "com.ea.games.simsfreeplay_rowpk");
        assertTrue(new File(legacy, "saves").mkdirs());
        Files.write(new File(legacy, "saves/town.dat").toPath(), new byte[] {1, 2, 3});

        NdkActivity activity = GameStart.launch(GameStart.launcherIntent()).get();
        File scoped = activity.getExternalFilesDir(null);
        assertEquals(scoped.getAbsolutePath(), activity.getTools().getExternalStorageDir());
        assertEquals(3, new File(scoped, "saves/town.dat").length());
        assertFalse(legacy.exists());
        assertTrue(new File(installFolder(activity), "readme.txt").isFile());
    }

    @Test
    public void entryWhoseRealPathLeavesFolderStopsInstall() throws Exception {
        // The storage folder is a link to another folder, so each entry's real path leaves it.
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File elsewhere = Files.createTempDirectory("elsewhere").toFile();
        assertTrue(folder.delete());
        Files.createSymbolicLink(folder.toPath(), elsewhere.toPath());

        NdkActivity activity = GameStart.launch(GameStart.launcherIntent()).get();
        assertFalse(new File(elsewhere, "published_bootstrap/readme.txt").exists());
        assertEquals("", activity.getSharedPreferences("GamePrefsFile", 0).getString("BootstrapVersion", ""));
        assertTrue(activity.isFinishing());
        assertEquals(null, activity.glView);
    }

    @Test
    public void tooLittleSpaceShowsDialogAndDismissEndsActivity() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1000, 1, 1);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, GameStart.launcherIntent()).setup().get();
        AlertDialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        }
        assertEquals(activity.getString(R.string.bootstrap_device_full), shadowOf(dialog).getMessage().toString());
        assertFalse(new File(installFolder(activity), "readme.txt").exists());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unmountedStorageAsksPermissionAndRefusalExplains() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, GameStart.launcherIntent()).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(12346, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(12346, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.permission_storage_revoked), shadowOf(dialog).getMessage().toString());
        assertEquals(null, activity.glView);
    }

    @Test
    public void touchesAndKeysReachEngineOnceLoaded() throws Exception {
        NdkActivity activity = Engine.launchGame(GameStart.launcherIntent()).get();
        Engine.calls.clear();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 500, 0);

        // The splash is up until the engine ends its loading: the touch is swallowed.
        assertTrue(activity.glView.dispatchTouchEvent(down));
        activity.glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

        activity.changeLoadingCount(-1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.glView.dispatchTouchEvent(down);
        assertEquals("OnEvent 23 0 0 19661300", Engine.await("OnEvent 23"));

        activity.glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals("OnEvent 257 -1 29 0", Engine.await("OnEvent 257"));
        assertEquals("OnEvent 258 -1 29 0", Engine.await("OnEvent 258"));
        assertEquals(3, Engine.calls.size());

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

        activity.glView.onCreateInputConnection(new EditorInfo()).commitText("b", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnEvent 257 -1 " + KeyEvent.KEYCODE_B + " 0", Engine.await("OnEvent 257"));
    }

    @Test
    public void pauseAndResumeMoveEngineAndPlayTimeLeavesPauseOut() throws Exception {
        Intent intent = GameStart.launcherIntent();
        ActivityController<GameActivity> controller = Engine.launchGame(intent);
        NdkActivity activity = controller.get();
        long playedBefore = activity.getPlayTimeMillis();

        controller.pause();
        Engine.await("FModPlayer.setPaused true");
        assertTrue(Engine.calls.contains("OnEvent 2 -1 0 0"));
        assertEquals("paused", ApplicationLifecycle.getState());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        controller.resume();
        Engine.await("FModPlayer.setPaused false");
        assertTrue(Engine.calls.contains("OnEvent 3 -1 0 0"));
        assertEquals("resumed", ApplicationLifecycle.getState());
        assertTrue(activity.getPlayTimeMillis() - playedBefore < 1000);
    }

    @Test
    public void launchIntentCarriesNotificationNameAndDeepLink() throws Exception {
        Intent intent = GameStart.launcherIntent()
                .putExtra("LocalNotificationName", "reminder")
                .setData(Uri.parse("game://open/shop"));
        Engine.launchGame(intent);

        assertEquals("reminder", LocalNotification.NotificationName);
        assertEquals("setDLLaunchUrl game://open/shop", Engine.await("setDLLaunchUrl"));
    }
}
