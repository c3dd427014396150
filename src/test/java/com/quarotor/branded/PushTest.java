/*
 * Robolectric tests of push handling. Each test broadcasts a Parse receive intent with JSON in
 * com.parse.Data, then drains the main looper so the receiver runs. It then checks the
 * notifications posted, the broadcasts that followed, the activities started and the analytics
 * log.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private void push(String json) {
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName());
        if (json != null)
            intent.putExtra("com.parse.Data", json);
        app.sendBroadcast(intent);
        // Idling runs the queued broadcast now, so the assertions after push see its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The posted notification that is not the group summary. */
    private Notification child() {
        // Skips any notification flagged as a group summary; returns null when nothing else is
        // posted.
        for (Notification n : shadowOf(manager).getAllNotifications())
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0)
                return n;
        return null;
    }

    @Test
    public void alertPostsChildAndSummary() {
        push("{\"alert\":\"Hello\",\"title\":\"News\"}");
        // One push yields two notifications, the one under id 888888 and the child, and both carry
        // the push's title and alert.
        assertEquals(2, shadowOf(manager).size());
        assertNotNull(manager.getNotificationChannel("branded_notification_channel"));
        for (Notification n : new Notification[] {shadowOf(manager).getNotification(888888), child()}) {
            assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        }

        push("{\"alert\":\"Hello\"}");
        // Without a title in the JSON, the notification under 888888 is titled Branded.
        assertEquals("Branded", shadowOf(manager).getNotification(888888).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void soundFollowsPushAndSetting() {
        // From API 26 on the channel decides the sound and NotificationCompat drops the builder's.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        push("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
        // push-sound.wav maps to the raw push resource, addressed by a package resource uri.
        assertEquals(Uri.parse("android.resource://com.quarotor.branded/" + R.raw.push), child().sound);
        manager.cancelAll();
        push("{\"alert\":\"a\",\"sound\":\"other.wav\"}");
        // Any other sound name falls back to all defaults, and a push with no sound to vibration
        // only.
        assertEquals(Notification.DEFAULT_ALL, child().defaults);
        manager.cancelAll();
        push("{\"alert\":\"a\"}");
        assertEquals(Notification.DEFAULT_VIBRATE, child().defaults);
        manager.cancelAll();

        // commit writes the PushSounds setting synchronously, so it applies to the very next push;
        // with it off, even the known sound is dropped.
        app.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit().putBoolean("PushSounds", false).commit();
        push("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
        assertNull(child().sound);
        assertEquals(Notification.DEFAULT_VIBRATE, child().defaults);
    }

    @Test
    public void mediaPushPostsWithLoadedPicture() throws Exception {
        File image = new File("src/main/res/drawable/ic_notification.png");
        push("{\"alert\":\"Pic\",\"media-url\":\"file://" + image.getAbsolutePath() + "\"}");
        // The picture loads asynchronously, so the test polls up to 100 rounds of 50 ms, about
        // five seconds, idling the looper each round until the child appears.
        for (int i = 0; i < 100 && child() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(child().extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void chatPushWhileOnChatScreenIsRebroadcast() {
        ((BrandedApplication) app).setOnChatScreen(true);
        push("{\"alert\":\"hi\",\"url\":\"app://chat/Morning%20Show\"}");

        // On the chat screen, a chat url posts nothing and is broadcast again instead.
        assertEquals(0, shadowOf(manager).size());
        // Index 0 is the push itself and 1 its rebroadcast; after the second push below they are 2
        // and 3.
        Intent sent = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.quarotor.intent.action.MESSAGE_RECEIVED", sent.getAction());
        assertEquals("Morning Show", sent.getStringExtra("deepLinkShowName"));

        push("{\"alert\":\"hi\",\"url\":\"app://chat/Bad%zz\"}");
        sent = shadowOf(app).getBroadcastIntents().get(3);
        assertEquals("com.quarotor.intent.action.MESSAGE_RECEIVED", sent.getAction());
        // Bad%zz is not a valid percent escape, so the rebroadcast goes out without a show name.
        assertNull(sent.getStringExtra("deepLinkShowName"));
    }

    @Test
    public void tapLogsAndOpensMainActivityWithExtras() throws Exception {
        push("{\"alert\":\"hi\",\"url\":\"app://chat/x\",\"pushStatusId\":\"42\"}");
        child().contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        // Creating NotificationActivity runs its onCreate, which broadcasts the push-open action
        // with the tap's extras; idling then lets that broadcast start MainActivity.
        Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getStringExtra("com.parse.Data").contains("pushStatusId"));
        String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        // The tap is expected in the analytics log with alert_id=42 taken from pushStatusId, plus
        // live_chat for the chat url.
        assertTrue(logged, logged.contains("push_notification_tap") && logged.contains("alert_id=42"));
        assertTrue(logged, logged.contains("live_chat"));
    }

    @Test
    public void missingOrBadDataPostsNothing() {
        push(null);
        push("{not json");
        assertEquals(0, shadowOf(manager).size());
    }
}
