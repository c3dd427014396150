/*
 * Process-wide application object. onCreate publishes the instance through the static getContext,
 * registers the channel that notifications are built on, and initialises the shared image loader.
 * It also carries mutable screen state: the chat-screen flag, and the selected podcast that
 * PodcastService reads on each play and for its title. getContext returns null until onCreate has
 * run.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

/**
 * The running app: holds the screen state that the receivers read, the notification channel and
 * the image loader.
 */
public class BrandedApplication extends Application {

    private static BrandedApplication instance;

    private boolean onChatScreen;
    private Podcast selectedPodcast;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Channels exist only from API 26; the id must match the one PlayerService builds its
        // notifications with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("branded_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // ImageLoader must be initialised before its first use, and doing it here covers every
        // later load in the process.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }
}
