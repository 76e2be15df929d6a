/*
 * Network states an observer can receive when connected.
 */
package com.solritix.libguandujni.netstate;

/**
 * 网络状态
 */
public enum NetworkType {
    NETWORK_UNKNOWN, NETWORK_VALID, NETWORK_WIFI, NETWORK_4G, NETWORK_NO
}
