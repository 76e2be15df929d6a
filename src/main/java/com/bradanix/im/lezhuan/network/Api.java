/*
 * Mutable static settings shared across the app: the base address for requests, other link
 * strings, a flag and a counter of failed responses.
 */
package com.bradanix.im.lezhuan.network;

/**
 * api常量
 */

public class Api {
    /**
     * Not final: JsonRequest may replace it after the second unreadable response, so read it when
     * each request is built.
     */
    public static String BASE_URI = "http://api-server.example:12321/app?";
    public static String SHARE_URL ="https://download.example/app";
    public  static  String DOWN_URL="";
    public  static  String TIXIAN1="";
    public  static  String TIXIAN2="";
    public  static  String HELP_URL ="";
    public  static  boolean IS_NEW_VERSION=false;

    /**
     * Incremented by JsonRequest under the Api.class lock.
     */
    public static int LINK_COUNT=0;
}
