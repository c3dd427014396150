/*
 * Plays one episode at a time, taken from BrandedApplication's selected podcast. play resumes the
 * existing player when the selected url matches the one last started; otherwise it starts that url
 * afresh. stop only pauses, so the position survives until the next play.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/** Plays the selected podcast; a stop pauses it and the next play resumes where it paused. */
public class PodcastService extends PlayerService {

    private String playingUrl;

    public PodcastService() {
        super(2, NotificationPodcastPlayerBroadcastReceiver.class);
    }

    @Override
    protected void play() {
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // With no podcast selected, play does nothing and the notification falls back to the app
        // name.
        if (podcast == null)
            return;
        if (player != null && podcast.getAudioUrl().equals(playingUrl)) {
            if (!player.isPlaying())
                player.start();
        } else {
            playingUrl = podcast.getAudioUrl();
            start(playingUrl);
        }
    }

    @Override
    protected void stop() {
        if (player != null && player.isPlaying())
            player.pause();
    }

    @Override
    protected String getTitle() {
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        return podcast != null ? podcast.getTitle() : getString(R.string.app_name);
    }
}
