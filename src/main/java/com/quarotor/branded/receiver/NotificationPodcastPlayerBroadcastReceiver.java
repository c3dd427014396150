/*
 * Handles podcast playback in the same way. A stop or play broadcast becomes the matching
 * PodcastService action via startForegroundService, and two analytics events are logged: a podcast
 * event and a podcast player event, both naming the currently selected podcast with source lock
 * screen.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null)
            return;

        if (intent.getAction().equals("com.quarotor.hot991.BROADCAST_PLAYER_STOP")) {
            // When the application object has no selected podcast, nothing happens: the service is
            // not started and no event is logged.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent iStop = new Intent(context, PodcastService.class);
                iStop.setAction("com.quarotor.hot991.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, iStop);

                // Stop is recorded as pause in the podcast event and as AUDIO_PAUSE in the player
                // event.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
        else if (intent.getAction().equals("com.quarotor.hot991.BROADCAST_PLAYER_PLAY")) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent iPlay = new Intent(context, PodcastService.class);
                iPlay.setAction("com.quarotor.hot991.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, iPlay);

                // Play is recorded as play in the podcast event and as AUDIO_PLAYBACK in the
                // player event.
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }

}
