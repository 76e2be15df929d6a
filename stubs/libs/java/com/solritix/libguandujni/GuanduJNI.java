// Stand-in for the native (JNI) library libguandujni, which can't be had: it looks up the address of
// the security server that serves a host name. The lookup table is the system property
// "guandu.server.<host>" = "<ip>:<port>"; a host without that setting fails as an unknown host does.
package com.solritix.libguandujni;

public class GuanduJNI {
    public static String ServerIP;
    public static int ServerPort;

    public static void init() {
        ServerIP = null;
        ServerPort = 0;
    }

    /** Returns 1 and fills ServerIP and ServerPort when the host is known, else 0. */
    public static int getSecurityServerIPAndPort(String host, int port, int tries) {
        String address = System.getProperty("guandu.server." + host);
        if (address == null || address.isEmpty()) {
            return 0;
        }
        int colon = address.lastIndexOf(':');
        ServerIP = colon < 0 ? address : address.substring(0, colon);
        ServerPort = colon < 0 ? port : Integer.parseInt(address.substring(colon + 1));
        return 1;
    }
}
