/*
 * Robolectric tests of the lock-screen controls. press broadcasts a button action straight to a
 * receiver, and run hands the service start that the press caused to a ServiceController. The
 * tests then check the player state, the notification's single button and the analytics lines
 * logged. Notification ids 1 and 2 are the ones StreamService and PodcastService pass to
 * PlayerService.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String EPISODE = "http://localhost/episode.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private void press(Class<?> receiver, String action) {
        // setClass makes the broadcast explicit so only that receiver gets it; idling then runs
        // it.
        app.sendBroadcast(new Intent(action).setClass(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the command that the last press sent to the service. */
    private <T extends PlayerService> T run(ServiceController<T> controller) {
        // Throws a NullPointerException on the next line if the press started no service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(controller.get().getClass().getName(), started.getComponent().getClassName());
        // The started intent is not run automatically; startCommand passes it to onStartCommand
        // with flags 0 and start id 1.
        controller.withIntent(started).startCommand(0, 1);
        // Idling lets the prepared callback from prepareAsync fire, so playback has begun by the
        // time run returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The lock-screen button of the service's notification. */
    private Notification.Action button(int id) {
        // actions[0] is the play or stop button that buildNotification adds.
        return shadowOf(manager).getNotification(id).actions[0];
    }

    private void tap(int id) throws Exception {
        // Sends the button's PendingIntent, a broadcast to the service's receiver, as the lock
        // screen would.
        button(id).actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLogged(String event, String... params) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            if (item.msg.startsWith(event + " ") && Arrays.stream(params).allMatch(item.msg::contains))
                return;
        fail(event + " " + Arrays.toString(params) + " not logged");
    }

    @Test
    public void streamPlaysAndStopsFromLockScreen() throws Exception {
        // Registers a one-hour duration for the stream url with no preparation delay, so the
        // shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), new MediaInfo(3600000, 0));
        ServiceController<StreamService> controller = Robolectric.buildService(StreamService.class).create();

        press(NotificationPlayerBroadcastReceiver.class, "com.quarotor.hot991.BROADCAST_PLAYER_PLAY");
        StreamService service = run(controller);
        assertTrue(service.player.isPlaying());
        assertEquals("Stop", button(1).title.toString());
        // The press is expected to be logged as action=play from the lock screen.
        assertLogged("streaming_player", "action=play", "source=lock screen");

        tap(1);
        run(controller);
        // Stopping the stream releases the player, unlike the podcast, which only pauses.
        assertNull(service.player);
        assertEquals("Play", button(1).title.toString());
        // The service has left the foreground, yet its notification now offers Play.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertLogged("streaming_player", "action=pause", "source=lock screen");
    }

    @Test
    public void podcastPausesAndResumesWhereItPaused() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new MediaInfo(600000, 0));
        ((BrandedApplication) app).setSelectedPodcast(new Podcast("Morning Show", EPISODE));
        ServiceController<PodcastService> controller = Robolectric.buildService(PodcastService.class).create();

        press(NotificationPodcastPlayerBroadcastReceiver.class, "com.quarotor.hot991.BROADCAST_PLAYER_PLAY");
        MediaPlayer player = run(controller).player;
        assertTrue(player.isPlaying());
        assertEquals("Morning Show", shadowOf(manager).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertLogged("podcast", "action=play", "podcast_title=Morning Show");
        assertLogged("audio_playback", "source=lock screen", "podcast_title=Morning Show");

        // Advances the clock five seconds, so the playing shadow player's position reaches at
        // least 5000 ms before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tap(2);
        run(controller);
        assertFalse(player.isPlaying());
        int pausedAt = player.getCurrentPosition();
        assertTrue(pausedAt >= 5000);
        assertEquals("Play", button(2).title.toString());
        assertLogged("podcast", "action=pause", "podcast_title=Morning Show");
        assertLogged("audio_pause", "source=lock screen", "podcast_title=Morning Show");

        tap(2);
        run(controller);
        // Same instance: the resume reused the paused player instead of starting the episode
        // again, so the position does not go back.
        assertSame(player, controller.get().player);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= pausedAt);
    }

    @Test
    public void pressWithoutPodcastOrWithOtherActionDoesNothing() {
        press(NotificationPodcastPlayerBroadcastReceiver.class, "com.quarotor.hot991.BROADCAST_PLAYER_PLAY");
        press(NotificationPodcastPlayerBroadcastReceiver.class, "com.quarotor.hot991.BROADCAST_PLAYER_STOP");
        ((BrandedApplication) app).setSelectedPodcast(new Podcast("Morning Show", EPISODE));
        // With a podcast now selected, the action other is still ignored by both receivers.
        press(NotificationPodcastPlayerBroadcastReceiver.class, "other");
        press(NotificationPlayerBroadcastReceiver.class, "other");

        // PLAY and STOP with no podcast selected, and the action other, start no service and log
        // nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void stopWithNothingPlayingShowsPlay() {
        Intent stop = new Intent(app, PodcastService.class).setAction(PlayerService.ACTION_PLAYER_STOP);
        // Started directly, without a press: stop with a null player does nothing, yet the
        // notification still gets a Play button.
        Robolectric.buildService(PodcastService.class, stop).create().startCommand(0, 1);
        assertEquals("Play", button(2).title.toString());
    }
}
