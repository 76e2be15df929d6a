/*
 * Turns connectivity broadcasts into callbacks on registered observers. One lazily created
 * receiver instance is registered with a context through registerReceiver, which also stores that
 * context for the delayed check. Each broadcast first reports an available active network, or else
 * starts a thread that waits a second and reports no network if the active network is still
 * unavailable. It then sorts the connected transport into wifi, mobile (reported as 4G) or
 * unknown, updates the shared static connected flag, and notifies the observers a second time.
 */
package com.solritix.libguandujni.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetStateChangeReceiver extends BroadcastReceiver {

    // ThreadDetect notifies from its own thread while observers come and go on the main thread.
    private List<NetStateChangeObserver> mObservers = new CopyOnWriteArrayList<>();
    /**
     * Static so isConnected() can be read without the instance; each handled broadcast rewrites it
     * before the final notification.
     */
    private static boolean isConnected = false;
    /**
     * Set by registerReceiver; ThreadDetect uses this stored context rather than the one passed to
     * onReceive, so it is populated once the receiver has been registered through
     * registerReceiver.
     */
    private static Context context = null;


    public static boolean isConnected() {
        return isConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == context || null == intent) {
            return;
        }
        // From Lollipop on, every network is enumerated; older versions query the wifi and mobile
        // types directly.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkType networkType = NetworkType.NETWORK_UNKNOWN;
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if(connectivityManager == null) return;

                NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                // A single broadcast can yield two notifications: this availability result (or the
                // delayed NETWORK_NO) and then the transport type below.
                if(activeInfo != null && activeInfo.isAvailable()) {
                    Log.i("network", "net state available");
                    notifyObservers(NetworkType.NETWORK_VALID);
                }
                else {
                    ThreadDetect threadDetect = new ThreadDetect();
                    threadDetect.start();
                }

                Network[] networks = connectivityManager.getAllNetworks();
                if(null == networks) return;
                // Reset before scanning so that a broadcast with nothing connected leaves it
                // false; if getAllNetworks returned null, the old value stays and no type
                // notification is sent.
                isConnected = false;
                boolean dataState = false;
                // Wifi and mobile both connected gives WIFI through the break; only mobile
                // connected sets dataState and later 4G; a connected network of another type sets
                // isConnected but leaves UNKNOWN.
                for (int i = 0; i < networks.length; i++) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networks[i]);
                    if (null!=networkInfo && networkInfo.isConnected()) {
                        isConnected = true;
                        if (networkInfo.getType()==ConnectivityManager.TYPE_WIFI) {
                            networkType = NetworkType.NETWORK_WIFI;
                            break;
                        }
                        else if (networkInfo.getType()==ConnectivityManager.TYPE_MOBILE) {
                            dataState = true;
                            continue;
                        }
                    }
                }
                // Mobile is chosen only when no wifi network was found, so wifi takes priority.
                if (networkType==NetworkType.NETWORK_UNKNOWN && dataState) {
                    networkType = NetworkType.NETWORK_4G;
                }
                notifyObservers(networkType);
            }
        }
        else {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if(connectivityManager == null) return;

                NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                if(activeInfo != null && activeInfo.isAvailable()) {
                    Log.i("network", "net state available");
                    notifyObservers(NetworkType.NETWORK_VALID);
                }
                else {
                    ThreadDetect threadDetect = new ThreadDetect();
                    threadDetect.start();
                }


                NetworkType netWorkState = NetworkType.NETWORK_UNKNOWN;
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // If either lookup is null, the method returns with isConnected unchanged and no
                // type notification.
                if(wifiInfo == null || mobInfo == null) return;

                // Wifi wins; mobile is consulted only when wifi is not connected, giving 4G,
                // otherwise UNKNOWN.
                netWorkState = wifiInfo.isConnected() ? NetworkType.NETWORK_WIFI : NetworkType.NETWORK_UNKNOWN;
                if(netWorkState == NetworkType.NETWORK_UNKNOWN) {
                    netWorkState = mobInfo.isConnected() ? NetworkType.NETWORK_4G : NetworkType.NETWORK_UNKNOWN;
                }
                isConnected = wifiInfo.isConnected() || mobInfo.isConnected() ? true : false;
                notifyObservers(netWorkState);
            }
        }
    }

    /****************************************注册网络状态广播*****************************************/
    public static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Always registers the one shared instance, so the observers attached through
        // registerObserver are the ones this receiver notifies.
        context.registerReceiver(InstanceHolder.INSTANCE, filter);
        NetStateChangeReceiver.context = context;
    }
    /****************************************注销网络状态广播*****************************************/
    public static void unregisterReceiver(Context context) {
        // Leaves the stored context and the observer list untouched.
        context.unregisterReceiver(InstanceHolder.INSTANCE);
    }

    /****************************************静态内部类单例模式***************************************/
    private static class InstanceHolder {
        /**
         * The holder class delays creating the instance until first use, and class initialization
         * makes that creation happen once.
         */
        private static final NetStateChangeReceiver INSTANCE = new NetStateChangeReceiver();
    }

    /****************************************观察者模式 成员方法**************************************/
    public static void registerObserver(NetStateChangeObserver observer) {
        if (observer == null) return;
        // The contains check keeps duplicates out, so each observer gets one callback per
        // notification.
        if (!InstanceHolder.INSTANCE.mObservers.contains(observer)) {
            InstanceHolder.INSTANCE.mObservers.add(observer);
        }
    }

    public static void unregisterObserver(NetStateChangeObserver observer) {
        if (observer == null) return;
        if (InstanceHolder.INSTANCE.mObservers == null) return;
        InstanceHolder.INSTANCE.mObservers.remove(observer);
    }

    /**
     * NETWORK_NO maps to onNetDisAvailable, NETWORK_VALID maps to onNetAvailable, and every other
     * type, UNKNOWN included, goes to onNetConnected with that type.
     */
    private void notifyObservers(NetworkType networkType) {
        if (networkType == NetworkType.NETWORK_NO) {
            for (NetStateChangeObserver observer : mObservers) {
                observer.onNetDisAvailable();
            }
        }
        else if(networkType == NetworkType.NETWORK_VALID) {
            for (NetStateChangeObserver observer : mObservers) {
                observer.onNetAvailable();
            }
        }
        else {
            for (NetStateChangeObserver observer : mObservers) {
                observer.onNetConnected(networkType);
            }
        }
    }

    class ThreadDetect extends Thread implements Runnable {

        @Override
        public void run() {
            Log.i("network", "net state detect");
            try {
                // The check runs at least a second after the broadcast; an interrupt ends the wait
                // early, and the check still runs.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null) return;

            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            // Only a still-missing or unavailable active network is reported; if it has come back,
            // this thread sends nothing.
            if(null == activeInfo || !activeInfo.isAvailable()) {
                Log.i("network", "net state dis available");
                notifyObservers(NetworkType.NETWORK_NO);
            }
        }
    };

}
