/*
 * Robolectric tests for notifications: local ones scheduled by name, ones delayed by a service,
 * and pushed messages. LocalNotification keeps pending entries in the "s3alarms.dat" preferences,
 * one per name. An entry that is already due is shown at once; a later one gets an AlarmManager
 * alarm, and the alarm's firing shows it and removes it. The tests read the tray and the alarms
 * through Robolectric shadows. They also cover cancelling, clock changes, older stored layouts,
 * and re-arming on unlock after a shutdown.
 */
package com.renverel.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;

import com.ea.games.simsfreeplay.GameActivity;
import com.ea.games.simsfreeplay.SimsPushTNGIntentService;
import com.ea.nimble.pushtng.NimblePushTNGIntentService;
import com.renverel.android.main.ndkActivity.Engine;
import com.renverel.android.tools.pushnote.DelayedNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * setUp creates a game activity before each test and keeps shadows of the tray and the alarm
 * manager for its application context.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Context context;
    private ShadowNotificationManager tray;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Engine.reset();
        // External storage is marked mounted before the activity is created, as the asset test in
        // the services tests also does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = Robolectric.buildActivity(GameActivity.class).create().get().getApplicationContext();
        tray = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * String.valueOf makes a missing extra read as "null", so the comparison fails cleanly instead
     * of throwing.
     */
    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * scheduleNotification takes seconds since the epoch, while alarms are kept in milliseconds,
     * as the later * 1000 check shows.
     */
    private static long inAnHour() {
        return ShadowSystem.currentTimeMillis() / 1000 + 3600;
    }

    /**
     * The number of entries still pending, one per name.
     */
    private int stored() {
        return context.getSharedPreferences("s3alarms.dat", 0).getAll().size();
    }

    @Test
    public void dueNotificationShowsAtOnceAndLaterOneWhenItsAlarmFires() {
        // A time of 0 is already past, so this one is shown at once. The second call is due in an
        // hour and only gets an alarm.
        LocalNotification.scheduleNotification("en", "crops", 0, "Crops are ready", "Farm", "", "", "", 1);
        long later = inAnHour();
        // No locale and no channel: both stored as empty parts.
        LocalNotification.scheduleNotification("", "house", later, "Your house is built", "", "", "", "", 1);

        List<Notification> shown = tray.getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Farm", title(shown.get(0)));
        assertEquals("Crops are ready", text(shown.get(0)));
        // With no channel given, the notification goes to "main".
        assertEquals("main", shown.get(0).getChannelId());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(later * 1000, alarm.getTriggerAtMs());

        // The clock is moved past the trigger before the alarm fires. The extra 3 seconds after
        // firing let the work that the receiver posts run.
        ShadowLooper.idleMainLooper(3601, TimeUnit.SECONDS);
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(2, tray.getAllNotifications().size());
        // The fired notification appears with id 34, and its empty title falls back to "Town Life
        // Game". Showing it removes its entry, leaving none.
        Notification built = tray.getNotification(34);
        assertEquals("Town Life Game", title(built));
        assertEquals("Your house is built", text(built));
        assertEquals(0, stored());
    }

    @Test
    public void cancelByNameRemovesPendingAndShownNotifications() {
        LocalNotification.scheduleNotification("en", "house", inAnHour(), "Built", "", "", "", "", 1);
        // Cancelling a name that is still pending removes both its stored entry and its alarm.
        LocalNotification.cancelScheduledNotification("house");
        assertEquals(0, stored());
        assertNull(alarms.peekNextScheduledAlarm());

        LocalNotification.scheduleNotification("en", "crops", 0, "Ready", "", "", "", "", 1);
        assertEquals(1, tray.size());
        // For a name already shown, cancelling removes it from the tray.
        LocalNotification.cancelScheduledNotification("crops");
        assertEquals(0, tray.size());
    }

    @Test
    public void cancelAllAndClockChangeEmptyStoreAndTray() {
        LocalNotification.scheduleNotification("en", "crops", 0, "Ready", "", "", "", "", 1);
        LocalNotification.scheduleNotification("en", "house", inAnHour(), "Built", "", "", "", "", 1);
        LocalNotification.cancelAllScheduled();
        assertEquals(0, stored());
        assertEquals(0, tray.size());
        assertNull(alarms.peekNextScheduledAlarm());

        LocalNotification.scheduleNotification("en", "crops", 0, "Ready", "", "", "", "", 1);
        LocalNotification.scheduleNotification("en", "house", inAnHour(), "Built", "", "", "", "", 1);
        // A clock change is handled like cancelAllScheduled: store, tray and alarms all end empty.
        new TimeChangeReceiver().onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(0, stored());
        assertEquals(0, tray.size());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void olderStoredLayoutsAreReadWithDefaultsAndBadTimesDropped() {
        // Entries are "|"-separated. The four-field layout has no locale, the five-field one adds
        // a locale, and the six-field one adds a title after the text. "bad" has a time that is
        // not a number.
        context.getSharedPreferences("s3alarms.dat", 0).edit()
                .putString("v1", "Old one|open|ding|0")
                .putString("v2", "Old two|open|ding|0|en")
                .putString("v3", "Old three|Three|open|ding|0|en")
                .putString("bad", "Bad|open|ding|soon")
                .commit();
        LocalNotification.updateAlarms(context, false);

        List<Notification> shown = tray.getAllNotifications();
        // The three readable entries are due, since their time is 0, and are shown. The bad one is
        // not shown, but is still removed from the store.
        assertEquals(3, shown.size());
        for (Notification notification : shown) {
            assertEquals("main", notification.getChannelId());
            // Only the six-field layout carries a title; the others get "Town Life Game".
            String expected = text(notification).equals("Old three") ? "Three" : "Town Life Game";
            assertEquals(expected, title(notification));
        }
        assertEquals(0, stored());
    }

    @Test
    public void unlockRearmsAlarmsOnlyAfterShutdown() {
        // The current layout stores the time in milliseconds, followed by locale and channel.
        long at = inAnHour() * 1000;
        context.getSharedPreferences("s3alarms.dat", 0).edit()
                .putString("house", "Built||||" + at + "|en|main").commit();
        Intent unlock = new Intent(Intent.ACTION_USER_PRESENT);

        // Without the shutdown marker, an unlock does nothing, even after idling.
        new AlarmReceiver().onReceive(context, unlock);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(alarms.peekNextScheduledAlarm());

        // ShutReceiver leaves a marker file, which the next unlock uses as the cue to rebuild the
        // alarms.
        new ShutReceiver().onReceive(context, new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(context.getFileStreamPath(ShutReceiver.SHUTDOWN_FILE).exists());
        // Delivered as the system does; the broadcast stays open until the alarms are rebuilt.
        context.sendBroadcast(unlock);
        ShadowLooper.idleMainLooper();
        BroadcastReceiver receiver = null;
        // The AlarmReceiver instance that got the broadcast is found among the registered
        // receivers, since its pending result is what the test checks.
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof AlarmReceiver) {
                receiver = wrapper.broadcastReceiver;
            }
        }
        // The receiver kept its broadcast open with goAsync. The result is finished only once the
        // rebuild, run after the 3-second idle, is done.
        assertTrue(shadowOf(receiver).wentAsync());
        Future<?> open = ((ShadowBroadcastPendingResult) Shadow.extract(shadowOf(receiver).getOriginalPendingResult())).getFuture();
        assertFalse(open.isDone());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(open.isDone());
        // The alarm is re-armed at the stored time, and the marker is deleted so that a later
        // unlock does not repeat the rebuild.
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertFalse(context.getFileStreamPath(ShutReceiver.SHUTDOWN_FILE).exists());
    }

    @Test
    public void delayedNotificationOpensGameWithUrlAndCanBeScheduled() throws Exception {
        DelayedNotificationService service = Robolectric.buildService(DelayedNotificationService.class).create().get();
        Intent intent = new Intent(context, DelayedNotificationService.class)
                .putExtra(DelayedNotificationService.EXTRA_ID, 7)
                .putExtra(DelayedNotificationService.EXTRA_MESSAGE, "Come back")
                .putExtra(DelayedNotificationService.EXTRA_LAUNCH_URL, "game://gift");
        // onHandleIntent is protected, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));

        Notification notification = tray.getNotification(7);
        assertEquals("Town Life", title(notification));
        assertEquals("Come back", text(notification));
        // Tapping the notification opens GameActivity with the launch URL carried in the same
        // extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("game://gift", opens.getStringExtra(DelayedNotificationService.EXTRA_LAUNCH_URL));
        // Tapped, it hands the URL to the engine on a cold start and on the running game.
        ActivityController<GameActivity> game = Engine.launchGame(opens);
        assertEquals("setDLLaunchUrl game://gift", Engine.await("setDLLaunchUrl"));
        Engine.calls.clear();
        game.newIntent(opens);
        assertEquals("setDLLaunchUrl game://gift", Engine.await("setDLLaunchUrl"));

        // The delay is in seconds, measured on the elapsed-realtime clock: 60 becomes now + 60000
        // ms.
        service.showDelayedNotification(intent, 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        // The alarm starts the service again, with the id, so it can show notification 7.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(7, shadowOf(alarm.operation).getSavedIntent().getIntExtra(DelayedNotificationService.EXTRA_ID, 0));
        // Another id keeps both pending.
        service.showDelayedNotification(new Intent(intent).putExtra(DelayedNotificationService.EXTRA_ID, 8), 120);
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void pushedMessageIsShownOnMainChannel() {
        SimsPushTNGIntentService service = Robolectric.buildService(SimsPushTNGIntentService.class).create().get();
        Intent push = new Intent().putExtra("title", "News").putExtra("message", "A new event has started");
        // onHandleIntent is declared on the base service class, so the reflective call looks it up
        // there.
        ReflectionHelpers.callInstanceMethod(NimblePushTNGIntentService.class, service, "onHandleIntent",
                ClassParameter.from(Intent.class, push));

        // The "title" and "message" extras become the notification's title and text, on the "main"
        // channel.
        Notification notification = tray.getAllNotifications().get(0);
        assertEquals("main", notification.getChannelId());
        assertEquals("News", title(notification));
        assertEquals("A new event has started", text(notification));
    }
}
