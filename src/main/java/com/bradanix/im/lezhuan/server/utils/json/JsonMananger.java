/*
 * Serializes any object to a JSON string with a fresh default Gson instance per call.
 */
package com.bradanix.im.lezhuan.server.utils.json;

import com.google.gson.Gson;

public class JsonMananger {

    public static String beanToJson(Object obj) {
        return new Gson().toJson(obj);
    }
}
