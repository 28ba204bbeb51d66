/*
 * Turns each connectivity broadcast into one yes-or-no answer and passes it to every registered
 * listener. A network counts as available only when an active network exists and reports itself
 * connected.
 */
package com.jalbedex.mls.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION. On each broadcast it tells every
 * listener whether the device now has a connected network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Because this is a set, adding the same listener twice still gives it one call per broadcast,
     * and listeners are called in no fixed order.
     */
    private final Set<NetworkStateReceiverListener> listeners = new HashSet<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both end up as
        // disconnected.
        NetworkInfo activeNetwork = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = activeNetwork != null && activeNetwork.isConnected();

        // Adding or removing a listener inside a callback changes the set while it is being
        // iterated and throws ConcurrentModificationException.
        for (NetworkStateReceiverListener listener : listeners) {
            if (connected) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }
}
