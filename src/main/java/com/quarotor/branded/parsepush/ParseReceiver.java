/*
 * Turns Parse push broadcasts into app behaviour. onPushReceive parses the JSON in the
 * com.parse.Data extra and does one of two things: it sends a chat message as an in-app broadcast
 * when the chat screen is showing, or it builds a system notification, optionally after loading an
 * image from media-url. generateNotification posts one grouped child notification per push and, on
 * Android N and later, a single group summary that each new push overwrites. Tapping a
 * notification opens NotificationActivity with the push's extras. onPushOpen logs Firebase
 * Analytics events and brings MainActivity forward with the same extras.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

    /**
     * Action of the broadcast sent in place of a notification when a chat push arrives while the
     * chat screen is open; that broadcast also carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.hot991.NOTIFICATION_GROUP";
    /**
     * Fixed id of the group summary. Child ids fall between 1000 and 9998, so a child never
     * replaces the summary.
     */
    public static final int NOTIFICATION_ID = 888888;

    /**
     * Builds a group summary and a child in the same group, both with the same title, text, tap
     * action, style and sound settings. A non-null image is shown as big picture and large icon;
     * otherwise the full message is shown as expandable big text. A null title falls back to the
     * app name.
     */
    private void generateNotification(final Context context, final Intent intent, final String title, final String message, final Bitmap image, final boolean hasCustomSound, final boolean useSystemSound)  {
        Random random = new Random();

        // The tap target gets a copy of every extra on the push intent, including com.parse.Data,
        // so the activity can read the payload.
        Intent i = new Intent(context, NotificationActivity.class);
        if (intent.getExtras() != null)
            i.putExtras(intent.getExtras());
        i.setPackage(context.getPackageName());

        // Random request code so each notification keeps its own pending intent
        int requestCode = random.nextInt(9999 - 1000) + 999;
        // nextInt(8999) gives 0 to 8998, so requestCode lands between 999 and 9997. With
        // FLAG_UPDATE_CURRENT, an existing pending intent with the same request code and intent
        // has its extras replaced by this push's.
        PendingIntent contentIntent;
        // FLAG_IMMUTABLE exists only from API 23, hence the version check; API 31 and later refuse
        // a PendingIntent without a mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String titleNew = null;
        if (title == null) {
            titleNew = context.getResources().getString(R.string.app_name);
        } else {
            titleNew = title;
        }

        // Both builders name the same channel id. On Android 8 and later the channel's own
        // settings govern sound, so the setSound and setDefaults calls below take effect only on
        // older versions.
        NotificationCompat.Builder mBuilderSummary = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(titleNew)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(ParseReceiver.NOTIFICATION_GROUP_KEY)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(titleNew)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setGroup(ParseReceiver.NOTIFICATION_GROUP_KEY);

        if (image != null) {
            mBuilderSummary.setLargeIcon(image);
            mBuilderSummary.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null));
            mBuilder.setLargeIcon(image);
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null));
        } else {
            mBuilderSummary.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        SharedPreferences preferences = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        boolean shouldSetSound = true;
        // When PushSounds has never been written, sound stays enabled; once the key exists, its
        // stored value decides.
        if (preferences.contains("PushSounds")) {
            shouldSetSound = preferences.getBoolean("PushSounds", false);
        }
        if (shouldSetSound) {
            // useSystemSound comes from onPushReceive: it is false only
            // for "push-sound.wav", which plays the bundled raw sound; any other named sound uses
            // the system defaults.
            if (hasCustomSound && !useSystemSound) {
                // Points at the bundled raw push sound through an android.resource URI built from
                // the package name and resource id.
                mBuilderSummary.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push));
                mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push));
            } else if (hasCustomSound && useSystemSound) {
                mBuilderSummary.setDefaults(NotificationCompat.DEFAULT_ALL);
                mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else {
                // A push without a sound key only vibrates.
                mBuilderSummary.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            // With sounds turned off in the preferences, every push falls back to vibration only.
            mBuilderSummary.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // nextInt(8999) + 1000 gives an id from 1000 to 9998, so successive pushes usually stack
        // as separate children instead of replacing one another.
        int id = random.nextInt(9999 - 1000) + 1000;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The summary is posted only on API 24 and later, always under NOTIFICATION_ID. Each
            // push therefore rewrites it with the latest title, text and tap intent.
            notificationManager.notify(NOTIFICATION_ID, mBuilderSummary.build());
        }
        notificationManager.notify(id, mBuilder.build());
    }

    /**
     * Does nothing unless the intent carries a com.parse.Data string. Outside the chat case, a
     * notification needs text from the alert key; a push without alert posts nothing, even when
     * media-url is set.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        else if (intent.getExtras() == null)
            return;
        else if (intent.getStringExtra("com.parse.Data") == null)
            return;

        try {
            JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
            System.out.println("PUSH RECEIVED");

            // The chat check runs before the notification path. A chat push arriving while the
            // user is on the chat screen is delivered in-app and never reaches the tray.
            boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();
            String url = json.optString("url");
            if (url != null && url.startsWith("app://chat") && isOnChatScreen) {
                Intent messageIntent = new Intent();
                messageIntent.setAction(ACTION_RESP_MESSAGE);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                String[] components = url.split("app://")[1].split("/");
                if (components.length > 1 && !components[1].isEmpty()) {
                    try {
                        messageIntent.putExtra("deepLinkShowName", URLDecoder.decode(components[1], "UTF-8"));
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                context.sendBroadcast(messageIntent);
                // Returning here skips the system notification entirely.
                return;
            }
            String title = null;
            if (json.has("title"))
                title = json.getString("title");
            String message = null;
            if (json.has("alert"))
                message = json.getString("alert");

            boolean hasCustomSound = false;
            boolean useSystemSound = true;
            if (json.has("sound")) {
                // A sound was requested; only the bundled push sound is played as a custom sound
                hasCustomSound = true;
                useSystemSound = !json.getString("sound").equals("push-sound.wav");
            }

            // Image loading is asynchronous and the notification is posted from the loader
            // callback, so onPushReceive returns before it exists. cacheOnDisk lets a repeated
            // media-url be served from disk.
            if (json.has("media-url")) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .cacheOnDisk(true)
                        .build();
                String mediaURL = json.getString("media-url");
                // These final copies exist because the anonymous listener can capture only
                // effectively final locals, and title, message and the sound flags are reassigned
                // above.
                final String finalMessage = message;
                final String finalTitle = title;
                final boolean finalHasCustomSound = hasCustomSound;
                final boolean finalUseSystemSound = useSystemSound;
                ImageLoader.getInstance().loadImage(mediaURL, options, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A completed load with a null bitmap still posts a text-only
                        // notification; a null message posts nothing.
                        if (loadedImage != null && finalMessage != null) {
                            generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalHasCustomSound, finalUseSystemSound);
                        } else if (finalMessage != null) {
                            generateNotification(context, intent, finalTitle, finalMessage, null, finalHasCustomSound, finalUseSystemSound);
                        }
                    }
                });
            } else if (message != null) {
                generateNotification(context, intent, title, message, null, hasCustomSound, useSystemSound);
            }
        } catch (JSONException e) {
            // Invalid JSON ends here with neither a notification nor a broadcast.
            e.printStackTrace();
        }
    }

    /**
     * Logs the tap and opens MainActivity. The same com.parse.Data guard as onPushReceive applies,
     * so an intent without a payload opens nothing.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent) {
        if (intent == null)
            return;
        else if (intent.getExtras() == null)
            return;
        else if (intent.getStringExtra("com.parse.Data") == null)
            return;

        try {
            JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
            // optString yields an empty string for a missing key, so url and message hold text
            // even when absent. Both values pass through Utility.truncate with a limit of 97
            // before logging.
            String url = json.optString("url");
            String message = json.optString("alert");
            String alertId = json.optString("pushStatusId");

            if (url != null && message != null) {
                Bundle b = new Bundle();
                b.putString("message", Utility.truncate(message, 97));
                b.putString("url", Utility.truncate(url, 97));
                b.putString("source", "push_notification");
                // alert_id is added only when pushStatusId is present and non-empty.
                if (alertId != null && !alertId.isEmpty())
                    b.putString("alert_id", alertId);
                FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", b);

                // Chat deep links also count as a live-chat entry from a message push.
                if (url.startsWith("app://chat")) {
                    Bundle b2 = new Bundle();
                    b2.putString("action", "entry");
                    b2.putString("origin", "message push");
                    FirebaseAnalytics.getInstance(context).logEvent("live_chat", b2);
                }
            }

            System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
            Intent mainIntent = new Intent(context, MainActivity.class);
            if (intent.getExtras() != null)
                mainIntent.putExtras(intent.getExtras());
            // NEW_TASK is needed to start an activity from a receiver's non-activity context.
            // CLEAR_TOP finishes any activities above an existing MainActivity in its task.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mainIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
