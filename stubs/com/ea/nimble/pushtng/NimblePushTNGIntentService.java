// Stand-in for the lifecycle library's push service, which no registry serves: a pushed message
// (an intent whose extras hold "title" and "message") becomes a notification that opens the app.
package com.ea.nimble.pushtng;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class NimblePushTNGIntentService extends IntentService {
    private static int nextId = 1;

    public NimblePushTNGIntentService() {
        super("NimblePushTNGIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(extras.getString("title", getApplicationInfo().loadLabel(getPackageManager()).toString()))
                .setContentText(extras.getString("message", ""))
                .setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        customizeNotification(builder, extras);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(nextId++, builder.build());
    }

    /** The default look: the app's icon, dismissed when tapped. */
    protected void customizeNotification(NotificationCompat.Builder builder, Bundle extras) {
        builder.setSmallIcon(getApplicationInfo().icon).setAutoCancel(true);
    }
}
