/*
 * Callback that JsonRequest fires when the server returns error code 999.
 */
package com.bradanix.im.lezhuan.network;

public interface TokenListener {
    void token();
}
