/*
 * Process-wide holder of a single Volley request queue built on the application context. The
 * static senders build a GET URL from a base, an optional path and an optional query string, then
 * hand the request to addToQueue. addToQueue tags each request, turns off caching and limits it to
 * one attempt.
 */
package app.token;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.drareza.mobiletoken.VuMobileTokenApp;

import com.android.volley.toolbox.Volley;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RequestQueue;
import com.android.volley.DefaultRetryPolicy;

import com.android.volley.toolbox.StringRequest;

public enum RequestManager
{
    INSTANCE;

    public final RequestQueue queue;

    private RequestManager()
    {
        queue = Volley.newRequestQueue(VuMobileTokenApp.app);
    }

    public static void sendFromActivity(final String host, final String url, final String params, final Activity activity,
                                        final Listener success, final TimeCallback error)
    {

        // With no activity there is nothing to take a tag from, so the request is dropped and
        // neither listener is called.
        if (activity == null) return;
        final String tag = activity.getLocalClassName();
        // The path is skipped when the host already contains it: host h/x with url /x gives
        // h/x?params rather than h/x/x?params.
        final String phpScript = host.contains(url) ? "" : url;

        String valuesGet = !TextUtils.isEmpty(params) ? "?" + params : "";
        String urlString = String.format("%s%s%s", host, phpScript, valuesGet);

        StringRequest req = new StringRequest(urlString, success, error);
        INSTANCE.addToQueue(req, tag);
    }

    public static void sendToUrl(final String url, final String params, final String tag, final Listener success,
                                 final ErrorListener error)
    {
        final String phpScript = url.contains("/tokenserver/public/s.php") ? "" : "/tokenserver/public/s.php";

        String valuesGet = !TextUtils.isEmpty(params) ? "?" + params : "";
        String urlString = String.format("%s%s%s", url, phpScript, valuesGet);

        StringRequest req = new StringRequest(urlString, success, error);
        INSTANCE.addToQueue(req, tag);
    }

    public static boolean isNetworkConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) VuMobileTokenApp.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which is reported as not
        // connected.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public final void addToQueue(StringRequest req, String tag)
    {
        req.setTag(TextUtils.isEmpty(tag) ? com.drareza.mobiletoken.managers.RequestManager.TAG : tag);
        req.setShouldCache(false);
        // A 10000 ms timeout with 0 retries means a single try, so a slow server fails the request
        // after about ten seconds and the error listener runs.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue queue = this.queue;
        queue.add(req);
    }

}
