package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;

/** Tap target of push notifications: hands the tap to the push receiver as Parse does, then closes. */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras carry the push data, so the receiver sees the same push that was tapped.
        Intent open = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        if (getIntent().getExtras() != null)
            open.putExtras(getIntent().getExtras());
        // Restricted to this package so only the app's own receiver gets it.
        open.setPackage(getPackageName());
        sendBroadcast(open);
        finish();
    }
}
