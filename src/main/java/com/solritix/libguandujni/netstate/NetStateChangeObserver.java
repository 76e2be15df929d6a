/*
 * Callbacks for the network becoming unavailable, available or connected.
 */
package com.solritix.libguandujni.netstate;

/**
 * 网络状态变化的观察者
 */
public interface NetStateChangeObserver {
    void onNetDisAvailable();

    void onNetAvailable();

    void onNetConnected(NetworkType networkType);
}
