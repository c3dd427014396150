/*
 * Base of the two audio services. Each start command carries play or stop, and the subclass acts
 * on it through play or stop. The service then reposts its notification under its own id, with a
 * single button that broadcasts the opposite command to the receiver class given to the
 * constructor. Subclasses share the player field and build on start and release, which keep at
 * most one MediaPlayer alive.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.quarotor.branded.R;

import java.io.IOException;

/**
 * Plays audio in the foreground on the lock-screen commands, with a notification whose button
 * sends the opposite command back through the given receiver.
 */
public abstract class PlayerService extends Service {

    public static final String ACTION_PLAYER_PLAY = "com.quarotor.hot991.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.hot991.ACTION_PLAYER_STOP";

    private final int notificationId;
    private final Class<? extends BroadcastReceiver> receiver;
    protected MediaPlayer player;

    protected PlayerService(int notificationId, Class<? extends BroadcastReceiver> receiver) {
        this.notificationId = notificationId;
        this.receiver = receiver;
    }

    protected abstract void play();

    protected abstract void stop();

    protected abstract String getTitle();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action other than ACTION_PLAYER_PLAY, counts as stop.
        boolean playing = intent != null && ACTION_PLAYER_PLAY.equals(intent.getAction());
        if (playing)
            play();
        else
            stop();

        // Called on both paths so the notification's title and button match the command just
        // handled.
        startForeground(notificationId, buildNotification(playing));
        // Stopped or paused, the service leaves the foreground but keeps its notification with Play.
        if (!playing)
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        // With START_NOT_STICKY, a killed process is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /** Starts playing url from its beginning as soon as it is prepared. */
    protected void start(String url) {
        // Frees any earlier player first, so switching url never leaves two players alive.
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            // On a bad data source the player is dropped, leaving it null so a later play starts
            // over.
            release();
            return;
        }
        player.setOnPreparedListener(MediaPlayer::start);
        // Prepares asynchronously and playback begins in the prepared callback, so isPlaying stays
        // false until then.
        player.prepareAsync();
    }

    protected void release() {
        if (player != null)
            player.release();
        player = null;
    }

    private Notification buildNotification(boolean playing) {
        Intent button = new Intent(this, receiver);
        button.setAction(playing ? "com.quarotor.hot991.BROADCAST_PLAYER_STOP" : "com.quarotor.hot991.BROADCAST_PLAYER_PLAY");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23; recent platforms require a mutability flag on every
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, getString(playing ? R.string.stop : R.string.play),
                        PendingIntent.getBroadcast(this, notificationId, button, flags))
                .build();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
