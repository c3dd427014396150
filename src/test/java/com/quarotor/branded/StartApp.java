package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.quarotor.branded.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a run: starts the app, hands it the push given as -Dpush=JSON the way Parse
 * does, and prints each notification that the app posted. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // The activity is set up first so the push reaches a running app.
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName());
        // Falls back to an empty JSON object when -Dpush is not given.
        push.putExtra("com.parse.Data", System.getProperty("push", "{}"));
        app.sendBroadcast(push);
        // A push with an image posts once the image loader has called back.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Waits at most 50 × 100 ms = 5 s and stops at the first posted notification; a push that
        // posts nothing waits the full time.
        for (int i = 0; i < 50 && manager.getActiveNotifications().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Prints every active notification, group summaries included.
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("notification " + posted.getId() + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
