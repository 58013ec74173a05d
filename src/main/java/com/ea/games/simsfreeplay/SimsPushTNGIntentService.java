package com.ea.games.simsfreeplay;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.ea.games.simsfreeplay_rowpk.R;
import com.ea.nimble.pushtng.NimblePushTNGIntentService;

public class SimsPushTNGIntentService extends NimblePushTNGIntentService {

    /**
     * Applies the main notification channel id to the builder before the default customization runs.
     * @param iBuilder Notification builder.
     * @param iExtras Push notification extras.
     */
    @Override
    protected void customizeNotification(NotificationCompat.Builder iBuilder, Bundle iExtras) {
        Context context = getApplicationContext();
        // Without an application context, no channel id is set and only the default customization
        // runs.
        if (context != null) {
            Resources resources = context.getResources();
            String channelId = resources.getString(R.string.main_channel_id);
            iBuilder.setChannelId(channelId);
        }

        super.customizeNotification(iBuilder, iExtras);
    }
}
