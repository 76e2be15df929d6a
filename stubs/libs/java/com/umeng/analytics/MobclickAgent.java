// Stand-in for the analytics SDK: analytics can't be had here, so page events are dropped.
package com.umeng.analytics;

public class MobclickAgent {

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }
}
