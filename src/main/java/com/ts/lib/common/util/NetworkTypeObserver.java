/*
 * Keeps one observer per application context; it registers a connectivity broadcast receiver once,
 * when it is built, and passes each broadcast on to every listener. A listener gets the current
 * type as soon as it registers and again on every broadcast. A missing or unconnected network maps
 * to -1 and "NONE". Listeners sit in a copy-on-write list, so registering while a broadcast is
 * delivered does not disturb the loop.
 */
package com.ts.lib.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners the type of the active network (a ConnectivityManager.TYPE_ value, or -1
 * with "NONE" when there is none), at once on register and again on each connectivity change.
 */
public final class NetworkTypeObserver {

    public interface Listener {
        void onNetworkTypeChanged(int type, String name);
    }

    private static NetworkTypeObserver instance;

    private final Context context;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * One per process, that is per application context.
     */
    public static synchronized NetworkTypeObserver getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The comparison uses application contexts, not the caller's context, so activities and
        // services of one app share the same observer.
        if (instance == null || instance.context != applicationContext) {
            instance = new NetworkTypeObserver(applicationContext);
        }
        return instance;
    }

    private NetworkTypeObserver(Context context) {
        this.context = context;
        context.registerReceiver(new Receiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void register(Listener listener) {
        listeners.add(listener);
        NetworkInfo info = activeNetwork();
        // The first callback runs synchronously on the registering thread. Later callbacks come
        // from the receiver, on the main thread, because registerReceiver is given no handler.
        listener.onNetworkTypeChanged(type(info), name(info));
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private static int type(NetworkInfo info) {
        // isConnected is checked as well, because an active network may still be connecting; such
        // a network reports -1 until it connects.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    private static String name(NetworkInfo info) {
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = activeNetwork();
            for (Listener listener : listeners) {
                listener.onNetworkTypeChanged(type(info), name(info));
            }
        }
    }
}
