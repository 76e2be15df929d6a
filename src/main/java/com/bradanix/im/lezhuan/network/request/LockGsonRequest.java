/*
 * Variant of GsonRequest that sends an empty parameter map and parses the reply straight into
 * mType without the error-code check.
 */
package com.bradanix.im.lezhuan.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class LockGsonRequest<T> extends GsonRequest<T> {
    public LockGsonRequest(int method, String url, Response.Listener<T> responseListener, Response.ErrorListener errorListener, Map<String, Object> params, Type type) {
        super(method, url, responseListener, errorListener, params, type);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> encodeParams = new HashMap<String, String>();
        createGson();
        return encodeParams;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String responseStr = null;
        try {
            responseStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            responseStr = new String(response.data);
        }
        try {
            Gson gson = createGson();
            T result = gson.fromJson(responseStr, mType);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }
}
