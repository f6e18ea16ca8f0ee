/*
 * Hands a push-token registration to RestClient and reuses TokenRequests.forward, so the server's
 * answer reaches the app ResultCallback as onSuccess or onError.
 */
package network;

import android.app.Activity;

import app.token.ResultCallback;

import com.drareza.mobiletoken.managers.RestClient;

/**
 * Registers the push token of a sync account's user with the account's server.
 */
public final class ApiClient {

    public static void sendPushToken(Activity activity, String domain, String token, String userId, String packageName, ResultCallback callback) {
        RestClient.getTransactionPush(activity, domain, token, userId, packageName, TokenRequests.forward(callback));
    }
}
