/*
 * Turns player and podcast actions into Firebase Analytics events. Each method packs its string
 * values into a Bundle, cutting each to 97 characters with Utility.truncate. The bundle is logged
 * under a fixed event name or, for PodcastPlayerEvent, under the enum name in lower case. The
 * single instance is created lazily under the class lock.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/** Logs the players' events to Firebase Analytics. */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PAUSE,
        AUDIO_PLAYBACK
    }

    private static Analytics instance;

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null)
            instance = new Analytics();
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle b = new Bundle();
        b.putString("action", Utility.truncate(action, 97));
        b.putString("source", Utility.truncate(source, 97));
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", b);
    }

    /** origin, where the event came from, is logged only when given. */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String origin, Context context) {
        Bundle b = new Bundle();
        b.putString("action", Utility.truncate(action, 97));
        // podcast must be non-null, but its title may be null, which truncate passes through
        // unchanged.
        b.putString("podcast_title", Utility.truncate(podcast.getTitle(), 97));
        if (origin != null)
            b.putString("origin", Utility.truncate(origin, 97));
        FirebaseAnalytics.getInstance(context).logEvent("podcast", b);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle b = new Bundle();
        b.putString("source", Utility.truncate(source, 97));
        b.putString("podcast_title", Utility.truncate(podcast.getTitle(), 97));
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(Locale.ROOT), b);
    }
}
