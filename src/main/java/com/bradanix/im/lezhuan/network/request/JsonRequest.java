/*
 * Volley request that posts a ready JSONObject and turns the reply into type T through the same
 * BaseTO error-code check as GsonRequest. Error code 999 also calls the TokenListener before the
 * error is returned. When a reply parses to nothing, a counter shared in Api is raised under a
 * lock. The request that raises it to exactly 2 asks the native GuanduJNI library for a server
 * address and, if one is found, rewrites Api.BASE_URI for later requests. parseNetworkResponse
 * runs on Volley's network thread, so the listener and this lookup run there too.
 */
package com.bradanix.im.lezhuan.network.request;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solritix.libguandujni.GuanduJNI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.bradanix.im.lezhuan.network.Api;
import com.bradanix.im.lezhuan.network.TokenListener;
import com.bradanix.im.lezhuan.network.to.BaseTO;
import com.bradanix.im.lezhuan.server.utils.NLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理Json请求的基类
 */

public class JsonRequest<T> extends JsonObjectRequest {
    protected Type mType;
    protected Response.Listener<T> mResListener;
    protected JSONObject mJsonObject;
    protected TokenListener tokenListener;

    public JsonRequest(int method, String url, Response.Listener<T> responseListener, Response.ErrorListener errorListener, TokenListener tokenListener, JSONObject jsonObject, Type type) {
        // The listener is passed raw because the superclass expects a JSONObject listener; the
        // success Response built below actually carries a T, hence the raw casts.
        super(method, url, jsonObject, (Response.Listener) responseListener, errorListener);
        this.mType = type;
        this.mJsonObject = jsonObject;
        this.mResListener = responseListener;
        this.tokenListener = tokenListener;
        setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,//设置超时时间
                1,//设置超时重复之后的次数
                1f));//设置超时延长的基数

        // Logs the request only. A missing msg_type throws JSONException, which is caught and
        // printed, and does not stop the request.
        try {
            String msg_type = mJsonObject.getString("msg_type");
            Log.e("DANTA", "request[" + msg_type + "] = " + mJsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String responseStr = null;
        try {
            responseStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            responseStr = new String(response.data);
        }

        try {
            String msg_type = mJsonObject.getString("msg_type");
            Log.e("DANTA", "response[" + msg_type + "] = " + responseStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Gson gson = createGson();
            BaseTO baseTO = gson.fromJson(responseStr, BaseTO.class);
            if (baseTO != null) {
                int errorCode = baseTO.getErrorCode();
                // tokenListener must be non-null when a 999 arrives. After the callback the code
                // is still nonzero, so the request also ends in the error branch.
                if (errorCode == 999) {
                    //999要更换token
                    tokenListener.token();
                }
                if (errorCode == 0) {
                    T result = gson.fromJson(responseStr, mType);
                    result = processResult(result);
                    // The raw cast lets a T pass through the JSONObject-typed signature to the
                    // listener stored by the superclass.
                    return (Response) Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    return Response.error(new VolleyError(baseTO.getErrorMsg()));
                }
            } else {
                NLog.d("DANTA","断网,断网,断网,断网,断网,断网,断网,断网,断网,断网");
                int linkCount;
                // Locking on Api.class gives each failing request on a different network thread a
                // distinct count, so only one of them sees 2. The counter is not reset here, so
                // the 3rd and later failures skip the lookup.
                synchronized (Api.class) {
                    linkCount = ++Api.LINK_COUNT;
                }
                if(linkCount==2)
                {
                    //第二次连接失败时，改用查询到的服务器地址
                    GuanduJNI.init();
                    try {
                            Thread.sleep(200);
                            int result=GuanduJNI.getSecurityServerIPAndPort("api-backup.example",12321,6);

                            if(result==1)
                            {
                                String domin= GuanduJNI.ServerIP;
                                int  port =GuanduJNI.ServerPort;
                                Api.BASE_URI="http://"+domin+":"+port+"/app?";
                            }
                    } catch (InterruptedException e) {
                          e.printStackTrace();
                    }

                }

                return Response.error(new VolleyError("网络连接失败"));
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }


    }



    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }

    protected Gson createGson() {
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.serializeNulls();
        return gsonb.create();
    }

    /**
     * Identity hook; subclasses override it to adjust a parsed result before delivery.
     */
    protected T processResult(T result) {
        return result;
    }
}
