/*
 * Plays the stream url from resources; stop releases the player entirely, so each play reconnects,
 * while a play that arrives while a player exists is ignored.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/** Plays the station's live stream. */
public class StreamService extends PlayerService {

    public StreamService() {
        super(1, NotificationPlayerBroadcastReceiver.class);
    }

    @Override
    protected void play() {
        if (player == null)
            start(getString(R.string.stream_url));
    }

    @Override
    protected void stop() {
        release();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.app_name);
    }
}
