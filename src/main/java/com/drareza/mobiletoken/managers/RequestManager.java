/*
 * Sends all HTTP traffic through one shared Volley queue owned by a single enum instance, which
 * also holds an image loader that uses the same queue and an in-memory bitmap cache. Static
 * builders assemble a URL and create a string or JSON request. Each request is tagged with the
 * caller's name so it can be cancelled later. A builder returns false and sends nothing when no
 * caller is given, and true once the request is queued. Results arrive only through the Volley
 * listeners passed in. The queue is created when the enum loads, so the application context must
 * already exist at that point.
 */
package com.drareza.mobiletoken.managers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.mobiletoken.utilities.LruBitmapCache;

import java.util.Map;

import org.json.JSONObject;

public enum RequestManager {
    /**
     * The sole instance; the queue and loader fields are built when it is created.
     */
    INSTANCE;

    /**
     * Fallback tag for requests queued with an empty tag.
     */
    public static final String TAG = "VuMobileTokenApp";
    private RequestQueue queue = Volley.newRequestQueue(VuMobileTokenApp.getContext());
    private ImageLoader loader = new ImageLoader(this.queue, new LruBitmapCache());

    /**
     * True when an active network exists and is connected or still connecting; false when there is
     * no active network at all.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) VuMobileTokenApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Every request reaches the queue through here. Caching is switched off, and the retry policy
     * is set to a 10000 ms timeout with zero retries.
     */
    private <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(req);
    }

    private <T> void addToRequestQueue(Request<T> req, String tag, int timeout, int retries) {
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                retries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(req, tag);
    }

    /**
     * Cancels queued requests whose tag matches the argument. The tags set here are strings:
     * either the caller's local class name or the string passed to getString.
     */
    public void cancelPendingRequests(Object activity) {
        if (this.queue != null) {
            this.queue.cancelAll(activity);
        }
    }

    public ImageLoader getImageLoader() {
        return this.loader;
    }

    /**
     * Builds the URL as domain, root and optional query, then queues a GET. Example: domain "D",
     * pathRoot "/p" and path "x=1" give "D/p?x=1". If the domain already contains "/p", the root
     * is dropped and the URL is "D?x=1". An empty path adds no "?".
     */
    public static boolean getString(String domain, String pathRoot, String path, Activity activity, boolean isAsymmetric, Listener<String> listener, ErrorListener errorListener) {
        if (activity == null)
            return false;

        // the path root is only appended when the domain doesn't already contain it
        String root = "";
        if (!domain.contains(pathRoot)) {
            root += pathRoot;
        }

        String url = String.format(
                "%s%s%s",
                domain,
                root,
                TextUtils.isEmpty(path) ? "" : "?" + path);

        StringRequest jsObjRequest = new StringRequest(url, listener, errorListener);

        INSTANCE.addToRequestQueue(jsObjRequest, activity.getLocalClassName());

        return true;
    }

    /**
     * Follows the same URL rules as the Activity overload, but the request is tagged with the
     * given string, and a null string sends nothing.
     */
    public static boolean getString(String domain, String pathRoot, String path, String activity, Listener<String> listener, ErrorListener errorListener) {
        if (activity == null)
            return false;

        String root = "";
        if (!domain.contains(pathRoot)) {
            root += pathRoot;
        }

        String url = String.format(
                "%s%s%s",
                domain,
                root,
                TextUtils.isEmpty(path) ? "" : "?" + path);

        StringRequest jsObjRequest = new StringRequest(url, listener, errorListener);

        INSTANCE.addToRequestQueue(jsObjRequest, activity);

        return true;
    }

    /**
     * Unlike getString, this always appends pathRoot. The listener receives the value of the
     * response's Date header instead of the body.
     */
    public static boolean getHeaders(String domain, String pathRoot, String path, Activity activity, Listener<String> listener, ErrorListener errorListener) {
        if (activity == null)
            return false;

        String url = String.format(
                "%s%s%s",
                domain,
                pathRoot,
                TextUtils.isEmpty(path) ? "" : "?" + path);

        StringRequest jsObjRequest = new StringRequest(Method.GET, url, listener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String data = response.headers.get("Date");

                return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        INSTANCE.addToRequestQueue(jsObjRequest, activity.getLocalClassName());

        return true;
    }

    /**
     * Posts the given arguments as the body to domain plus pathRoot, with no query string. Reading
     * the body for the size log can throw AuthFailureError; that error is printed and the request
     * is still queued.
     */
    public static boolean postJson(Activity activity, String domain, String pathRoot, Map<String, String> postBodyArgs, final Listener<JSONObject> listener, ErrorListener errorListener) {
        if (activity == null)
            return false;

        String url = String.format("%s%s", domain, pathRoot);

        final CustomJsonObjectRequest customRequest = new CustomJsonObjectRequest(url, postBodyArgs, listener, errorListener);

        try {
            Log.i("Volley", "Body: " + customRequest.getBody().length + " bytes");
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }

        INSTANCE.addToRequestQueue(customRequest, activity.getLocalClassName());

        return true;
    }


}
