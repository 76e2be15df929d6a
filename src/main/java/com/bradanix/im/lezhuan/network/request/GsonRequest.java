/*
 * Volley request that sends a map of parameters, as a JSON body or as GET query parameters, and
 * turns the reply into type T. parseNetworkResponse reads each reply twice with Gson: first as
 * BaseTO to check the error code, then as mType only when that code is 0. Success goes through
 * processResult, which subclasses may override, and then to the response listener. Failure reaches
 * the error listener as a VolleyError that carries the server message.
 */
package com.bradanix.im.lezhuan.network.request;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.bradanix.im.lezhuan.network.to.BaseTO;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 处理Gson的请求的基类
 */

public class GsonRequest<T> extends Request<T> {
    private static final String TAG = GsonRequest.class.getSimpleName();
    private static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Evaluates to "application/json; charset=utf-8", which matches the body that getBody
     * produces.
     */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    /**
     * Target type for Gson on a successful reply; it must describe the whole response object,
     * including the error fields.
     */
    protected Type mType;
    protected Response.Listener<T> mResListener;
    protected Map<String, Object> mParams;
    protected Map<String, String> mHeader;

    public GsonRequest(int method, String url, Response.Listener<T> responseListener, Response.ErrorListener errorListener, Map<String, Object> params, Type type) {
        super(method, url, errorListener);
        this.mType = type;
        this.mResListener = responseListener;
        this.mParams = params;
        // Timeout of 20 s and one retry. With a multiplier of 1, Volley adds timeout × 1 before
        // retrying, so the retry waits 40 s.
        setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,//设置超时时间
                1,//设置超时重复之后的次数
                1f));//设置超时延长的基数

    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String responseStr = null;
        try {
            // Decodes with the charset from the Content-Type header, defaulting to UTF-8, and
            // falls back to the platform default if that charset is unknown.
            responseStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            responseStr = new String(response.data);
        }

        // Used only for logging. A missing key gives the string "null".
        String msg_type = String.valueOf(mParams.get("msg_type"));
        Log.e("caget", "response[" + msg_type + "] = " + responseStr);

        try {
            Gson gson = createGson();
            // The first parse reads only the common error fields. Gson returns null for an empty
            // body, and that case is handled in the branch below.
            BaseTO baseTO = gson.fromJson(responseStr, BaseTO.class);
            if (baseTO != null) {
                int errorCode = baseTO.getErrorCode();
                if (errorCode == 0) {
                    T result = gson.fromJson(responseStr, mType);
                    result = processResult(result);
                    return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    // Any nonzero code, e.g. 3, becomes an error with the server's message, so the
                    // response listener is not called.
                    return Response.error(new VolleyError(baseTO.getErrorMsg()));
                }
            } else {
                // Reached when the body parsed to nothing, e.g. an empty reply.
                return Response.error(new VolleyError("网络连接失败"));
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // Malformed JSON in either parse lands here.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener drops a successful result without notice.
        if (mResListener != null) {
            mResListener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    /** The parameters as the JSON object that getBodyContentType announces. */
    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // Serializes the map from getParams, where every value is already a string, so a
            // parameter 5 is sent as "5". An encoding failure returns null, which means no body.
            return createGson().toJson(getParams()).getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        if (mParams != null)
        {


            String msg_type = String.valueOf(mParams.get("msg_type"));
            StringBuffer sb = new StringBuffer();
            sb.append("requst_params[");
            sb.append(msg_type);
            sb.append("] = ");


            for (String key : mParams.keySet()) {
                // String.valueOf turns a null value into the text "null" rather than omitting the
                // key.
                String value = String.valueOf(mParams.get(key));
                params.put(key, value);

                sb.append(key);
                sb.append(":");
                sb.append(value);
                sb.append(",");

            }
            Log.e("caget",sb.toString());
        }


        return params;
    }

    @Override
    public String getUrl() {
        Log.e("caget","Gson getUrl!!!!!!!!!");

        // For GET, each parameter is appended as a URL-encoded query parameter, because GET sends
        // no body.
        if (getMethod() == Method.GET && mParams != null && !mParams.isEmpty()) {
            Uri.Builder builder = Uri.parse(super.getUrl()).buildUpon();
            for (String key : mParams.keySet()) {
                builder.appendQueryParameter(key, String.valueOf(mParams.get(key)));
            }
            return builder.toString();
        }
        String msg_type = String.valueOf(mParams.get("msg_type"));
        Log.e("caget", "request_url[" + msg_type + "] = " + super.getUrl());
        return super.getUrl();
    }

    @Override
    public String getCacheKey() {
        // POST keys include the parameters, so two POSTs to the same URL with different bodies get
        // separate cache entries; other methods use getUrl.
        if (getMethod() == Method.POST && mParams != null && !mParams.isEmpty()) {
            Uri.Builder builder = Uri.parse(super.getUrl()).buildUpon();
            for (String key : mParams.keySet()) {
                builder.appendQueryParameter(key, String.valueOf(mParams.get(key)));
            }
            return builder.toString();
        }
        return getUrl();
    }

    /**
     * A fresh Gson is built per call; serializeNulls writes null fields as JSON null instead of
     * leaving them out.
     */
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
