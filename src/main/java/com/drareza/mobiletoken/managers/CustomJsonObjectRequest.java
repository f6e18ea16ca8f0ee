/*
 * A Volley request that returns params from getParams, which Volley form-encodes as the POST body.
 * parseNetworkResponse turns the answer into a JSONObject, and deliverResponse passes it to
 * listener.
 */
package com.drareza.mobiletoken.managers;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST of the given fields as a form body, answered with a JSON object.
 */
public class CustomJsonObjectRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Listener<JSONObject> listener;

    public CustomJsonObjectRequest(String url, Map<String, String> params, Listener<JSONObject> listener, ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response's Content-Type header; when none is given,
            // Volley's parser falls back to its default.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Cache headers are parsed so Volley can store and reuse the response under its HTTP
            // caching rules. A body that is not a JSON object becomes a ParseError sent to the
            // error listener.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
