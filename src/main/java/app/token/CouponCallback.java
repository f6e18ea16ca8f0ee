/*
 * Volley string listener that pulls a quoted value out of a response wrapped as ([\"...\"]) and
 * hands it to the ResultCallback. When the markers are missing or enclose nothing, it still
 * reports success, but with the localized coupon_incorrect text, so onError is never called from
 * here.
 */
package app.token;

import android.app.Activity;

import com.drareza.vumobiletoken.R;

import com.android.volley.Response.Listener;

/**
 * Passes the value between "([\"" and "\"])" of a response to the callback,
 * or the coupon_incorrect message when there is none.
 */
public final class CouponCallback implements Listener<String>
{
    public final ResultCallback callback;
    public final Activity activity;
    public final int type;

    public CouponCallback(ResultCallback callback, Activity activity, int type)
    {
        this.type = type;
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * Called when a response is received.
     *
     * @param response
     */
    @Override
    public void onResponse(String response)
    {
        // All three branches run the same extraction, so type does not change the result.
        switch (type)
        {
            case 0:
                String couponResponse = response;

                // indexOf returns -1 when the opener is absent, which gives start 2, and the start
                // > 2 test rejects that. For cb(["ABC123"]), start is 5 and end is 11, which
                // yields ABC123.
                int start = couponResponse.indexOf("([\"") + 3;
                int end = couponResponse.indexOf("\"])");

                // start < end also rejects an empty value such as ([\"\"]), and a closer that is
                // missing or comes before the opener.
                if ((start > 2) && (start < end))
                {
                    callback.onSuccess(couponResponse.substring(start, end));
                }
                else
                {
                    callback.onSuccess(activity.getResources().getString(R.string.coupon_incorrect));
                }
                break;

            case 1:
                couponResponse = response;

                start = couponResponse.indexOf("([\"") + 3;
                end = couponResponse.indexOf("\"])");

                if ((start > 2) && (start < end))
                {
                    callback.onSuccess(couponResponse.substring(start, end));
                }
                else
                {
                    callback.onSuccess(activity.getResources().getString(R.string.coupon_incorrect));
                }
                break;

            default:
                couponResponse = response;

                start = couponResponse.indexOf("([\"") + 3;
                end = couponResponse.indexOf("\"])");

                if ((start > 2) && (start < end))
                {
                    callback.onSuccess(couponResponse.substring(start, end));
                }
                else
                {
                    callback.onSuccess(activity.getResources().getString(R.string.coupon_incorrect));
                }
                break;
        }

    }
}
