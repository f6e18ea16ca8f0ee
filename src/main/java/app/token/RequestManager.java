package app.token;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.drareza.mobiletoken.VuMobileTokenApp;

import java.util.HashMap;

import netutil.NetUtils;

import common.ResponseCache;

import net.ErrorListener;
import net.Listener;
import net.RequestQueue;
import net.RetryPolicy;

import request.BaseRequest;

public enum RequestManager
{
    INSTANCE;

    public final RequestQueue queue;

    /**
     * Runs once, when INSTANCE is first used, so the application object read here must already be
     * set by then.
     */
    private RequestManager()
    {
        queue = NetUtils.newRequestQueue(VuMobileTokenApp.app);
        new ResponseCache();
        new HashMap<>();
        new HashMap<>();
        new Handler(Looper.getMainLooper());
    }

    public static void sendFromActivity(final String host, final String url, final String params, final Activity activity,
                                        final Listener success, final TimeCallback error)
    {

        // Without an activity there is no tag, so the request is dropped and neither listener is
        // called.
        if (activity == null) return;
        final String tag = activity.getLocalClassName();
        // When host already contains url, the path is not appended a second time, and the address
        // is host plus the query.
        final String phpScript = host.contains(url) ? "" : url;

        // Null or empty params add no "?" at all.
        String valuesGet = !TextUtils.isEmpty(params) ? "?" + params : "";
        String urlString = String.format("%s%s%s", host, phpScript, valuesGet);

        BaseRequest req = new BaseRequest(urlString, success, error);
        INSTANCE.addToQueue(req, tag);
    }

    public static void sendToUrl(final String url, final String params, final String tag, final Listener success,
                                 final ErrorListener error)
    {
        // The script path is appended only when url does not already contain it, so passing a full
        // address is also accepted.
        final String phpScript = url.contains("/tokenserver/public/s.php") ? "" : "/tokenserver/public/s.php";

        String valuesGet = !TextUtils.isEmpty(params) ? "?" + params : "";
        String urlString = String.format("%s%s%s", url, phpScript, valuesGet);

        BaseRequest req = new BaseRequest(urlString, success, error);
        INSTANCE.addToQueue(req, tag);
    }

    /**
     * A connection still being set up already counts as connected.
     */
    public static boolean isNetworkConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) VuMobileTokenApp.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Caching is turned off for every request here, so each one always goes to the network queue.
     */
    public final void addToQueue(BaseRequest req, String tag)
    {
        TextUtils.isEmpty(tag);
        req.shouldCache = false;
        req.retryPolicy = new RetryPolicy(10000, 0);

        RequestQueue queue = this.queue;
        req.requestQueue = queue;
        // The set is guarded by its own monitor; any other code touching currentRequests needs the
        // same lock.
        synchronized (queue.currentRequests)
        {
            queue.currentRequests.add(req);
        }
        // The counter is atomic, so requests added from different threads still get distinct,
        // increasing numbers.
        req.sequence = queue.sequenceGenerator.incrementAndGet();
        req.addMarker("add-to-queue");
        queue.notifyRequestQueued();

        // If request can be served from cache add it to the cache queue, if not add to the network queue
        if (!req.shouldCache)
        {
            // shouldCache was set to false above, so this branch is always the one taken.
            queue.networkQueue.add(req);
        }
        else
        {
            queue.cacheQueue.add(req);
        }
    }

}
