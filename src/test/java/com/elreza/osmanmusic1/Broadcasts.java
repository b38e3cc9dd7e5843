/*
 * Records local broadcasts through a receiver registered with LocalBroadcastManager for the given
 * actions plus the default category. Every intent is kept in arrival order, so tests can read the
 * list by index or ask for the newest intent of one action.
 */
package com.elreza.osmanmusic1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the app's local broadcasts of the given actions.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * A copy-on-write list lets readers walk it while new intents are being added.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    static Broadcasts of(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The last broadcast of the action, or null.
     */
    Intent last(String action) {
        // Walking from the end returns the newest match first.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }
}
