/*
 * Each request method passes its arguments straight to the matching RestClient call and wraps the
 * caller's ResultCallback with forward. The HTTP work and the parsing of the answer happen inside
 * RestClient; this class only chooses the call and adapts the callback.
 */
package network;

import android.app.Activity;

import app.token.ResultCallback;

import com.drareza.mobiletoken.managers.RestClient;

/**
 * Coupon redemption for the three account types: RestClient's requests, answered into the app's
 * ResultCallback (the seed text, or the coupon_incorrect text when the answer holds none).
 */
public final class TokenRequests {

    public static void requestTotp(Activity activity, String url, String coupon, String bank, ResultCallback callback) {
        RestClient.getTotpActivationCupon(activity, url, coupon, bank, forward(callback));
    }

    public static void requestHotp(Activity activity, String url, String coupon, ResultCallback callback) {
        RestClient.getHotpActivationCupon(activity, url, coupon, forward(callback));
    }

    public static void requestSync(Activity activity, String url, String coupon, ResultCallback callback) {
        RestClient.getSyncActivationCupon(activity, url, coupon, forward(callback));
    }

    /**
     * Package-private so that ApiClient can share it. It adapts RestClient's typed callback to the
     * app's callback, passing the String through as the Serializable success value and the error
     * text unchanged.
     */
    static com.drareza.mobiletoken.managers.ResultCallback<String> forward(final ResultCallback callback) {
        return new com.drareza.mobiletoken.managers.ResultCallback<String>() {
            @Override
            public void onResultsAvailable(String data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(String errorString) {
                callback.onError(errorString);
            }
        };
    }
}
