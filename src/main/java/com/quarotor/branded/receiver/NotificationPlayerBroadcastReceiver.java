/*
 * Turns the player stop and play broadcasts into the matching StreamService actions, started
 * through ContextCompat.startForegroundService. Each is logged as a pause or play streaming event
 * with source lock screen.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null)
            return;

        // Each broadcast action maps to the service action with the same verb; any other action
        // does nothing.
        if (intent.getAction().equals("com.quarotor.hot991.BROADCAST_PLAYER_STOP")) {
            Intent iStop = new Intent(context, StreamService.class);
            iStop.setAction("com.quarotor.hot991.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(context, iStop);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        }
        else if (intent.getAction().equals("com.quarotor.hot991.BROADCAST_PLAYER_PLAY")) {
            Intent iPlay = new Intent(context, StreamService.class);
            iPlay.setAction("com.quarotor.hot991.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, iPlay);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
