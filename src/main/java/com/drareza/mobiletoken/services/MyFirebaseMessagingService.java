/*
 * Turns incoming push messages into accept/deny notifications for transactions of known sync
 * accounts, and handles the user's choice in NotificationReceiver. onMessageReceived extracts the
 * data payload and checks the userId against stored sync accounts. It then posts a notification
 * whose two actions broadcast the same extras, with accept set to true or false.
 * NotificationReceiver either decrypts the transaction with the account seed, answers the server
 * with an OTP and replaces the notification with a result, or, for passcode-encoded seeds, hands
 * the extras to InsertPassDialogActivity. The notification id links these steps.
 */
package com.drareza.mobiletoken.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.drareza.mobiletoken.activities.InsertPassDialogActivity;
import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;
import com.drareza.vumobiletoken.R;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.Builder;
import androidx.core.app.NotificationManagerCompat;

import com.drareza.mobiletoken.managers.RestClient;
import com.drareza.mobiletoken.managers.StorageManager;
import com.drareza.mobiletoken.model.Operation;
import com.drareza.mobiletoken.utilities.SharedConstants;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONException;

import app.token.OtpGenerator;
import app.token.RequestManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Counts the messages handled by this service instance. The count is also used as the
     * notification id and as the action request codes.
     */
    public int messageCount = 0;

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        BaseBundle messageBundle = remoteMessage.bundle;
        Log.i("MyFirebaseMsgService", "onMessageReceived(...) " + messageBundle.getString("from"));

        // Incremented before use, so the first message gets notification id 1, an accept code of 1
        // and a deny code of -1.
        messageCount++;

        // build the data payload once, skipping the reserved keys
        if (remoteMessage.data == null) {
            ArrayMap payload = new ArrayMap();
            for (String key : messageBundle.keySet()) {
                Object value = messageBundle.get(key);
                // Only String values are kept, so non-string bundle entries are dropped along with
                // the reserved keys.
                if (value instanceof String) {
                    String stringValue = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        payload.put(key, stringValue);
                    }
                }
            }
            // Caching the map on the message means later reads reuse it instead of rebuilding it.
            remoteMessage.data = payload;
        }

        ArrayMap data = remoteMessage.data;
        // A message whose bundle held only reserved keys or non-string values leaves the map empty
        // and is ignored.
        if (data.isEmpty())
            return;

        // Missing keys come back as null, and a null userId is passed to the storage lookup
        // unchanged.
        String username = (String) data.getOrDefault("username", null);
        String title = (String) data.getOrDefault("title", null);
        String body = (String) data.getOrDefault("body", null);
        String transactionId = (String) data.getOrDefault("transactionId", null);
        String transactionData = (String) data.getOrDefault("transactionData", null);
        String userId = (String) data.getOrDefault("userId", null);

        // A notification is posted only when the userId matches a stored sync account; any other
        // message is only logged.
        if (StorageManager.getSyncAccountByUserId(userId) != null)
        {
            int notificationId = messageCount;

            // Request code 0 is used for every content intent, so these matching intents all
            // resolve to one PendingIntent for MainActivity.
            PendingIntent launchMainIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

            String channelId = "channelId";
            Builder nBuilder = new Builder(this, channelId);
            nBuilder.setSmallIcon(R.drawable.ic_notification);
            nBuilder.setContentTitle(title);
            nBuilder.setContentText(body);
            nBuilder.setContentIntent(launchMainIntent);
            nBuilder.setAutoCancel(true);
            nBuilder.setOnlyAlertOnce(true);

            Bundle dataBundle = new Bundle();
            dataBundle.putString("username", username);
            dataBundle.putString("title", title);
            dataBundle.putString("body", body);
            dataBundle.putString("transactionId", transactionId);
            dataBundle.putString("transactionData", transactionData);
            dataBundle.putString("userId", userId);
            // notificationId travels with the extras so the receiver can replace or cancel this
            // exact notification.
            dataBundle.putInt("notificationId", notificationId);

            //ACTION 1
            dataBundle.putBoolean("accept", true);
            Intent intentAccept = new Intent(this, NotificationReceiver.class).putExtras(dataBundle);
            // Request codes n and -n keep the accept and deny PendingIntents apart; for message 3
            // they are 3 and -3. Equal codes on matching intents would return the same
            // PendingIntent, because extras do not count toward a match.
            // FLAG_UPDATE_CURRENT puts these extras on it when a new service instance repeats a code.
            PendingIntent pIntentAccept = PendingIntent.getBroadcast(this, notificationId, intentAccept, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            nBuilder.addAction(new Action(R.drawable.ic_action_accept, getString(R.string.action_accept), pIntentAccept));

            //ACTION 2
            dataBundle.putBoolean("accept", false);
            Intent intentDeny = new Intent(this, NotificationReceiver.class).putExtras(dataBundle);
            PendingIntent pIntentDeny = PendingIntent.getBroadcast(this, -notificationId, intentDeny, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            nBuilder.addAction(new Action(R.drawable.ic_action_cancel, getString(R.string.action_deny), pIntentDeny));


            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            nBuilder.setCategory("msg");

            // Below Oreo the sound is set on the notification itself. From Oreo on, it belongs to
            // the channel.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                nBuilder.setSound(notificationSound);

            NotificationManagerCompat nManager = NotificationManagerCompat.from(this);


            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not change its importance or sound,
                // so these settings take effect only the first time.
                NotificationChannel nchannel = new NotificationChannel(SharedConstants.CHANNEL_ID, SharedConstants.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                nchannel.setSound(notificationSound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    nManager.createNotificationChannel(nchannel);

                // The notification removes itself after 40 seconds, so its actions can only be
                // used within that time.
                nBuilder.setTimeoutAfter(40000L);
            }
            else
                nBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);


            Notification notification = nBuilder.build();
            // Because each message gets a new count, each message appears as a separate
            // notification.
            nManager.notify(notificationId, notification);

        }
        else
            Log.e("MyFirebaseMsgService","userId no encontrado");
    }

    @Override
    public final void onNewToken(String newToken) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + newToken);
    }

    /**
     * Receives the accept and deny broadcasts and reads the extras that onMessageReceived placed
     * on them.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        public static final int defaultId = 0;

        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // An intent without extras is ignored, and the notification stays in place.
            if (bundle != null)
            {
                String transactionData = bundle.getString("transactionData");
                String userId = bundle.getString("userId");

                // A missing accept flag reads as false and is treated as a deny.
                boolean accept = bundle.getBoolean("accept");


                int notificationId = bundle.getInt("notificationId");

                Account account = StorageManager.getSyncAccountByUserId(userId);
                // For accounts with isPasscodeEncodedSeed set, the decision is handed to
                // InsertPassDialogActivity with the same extras.
                // An account removed since the notification was posted gets the error notification.
                if (account == null || !account.isPasscodeEncodedSeed()) {
                    // parseSeed splits the stored seed using the passcode. Element 0 serves as the
                    // seed for decryption and the OTP, and element 2 as the session token sent to
                    // the server. A null account or a null result falls through to the error
                    // notification.
                    String[] credentialsSplit = account == null ? null : OtpGenerator.parseSeed(account.getSeed(), account.getPasscode());

                    if (credentialsSplit != null) {
                        String plainSeed    = credentialsSplit[0],
                                sessionToken= credentialsSplit[2];

                        // transactionData is decrypted with the seed and is expected to be a JSON
                        // array whose first element describes the transaction.
                        String decryptedJson = OtpGenerator.decryptSeed(transactionData, plainSeed);

                        Operation pushTransaction = null;
                        try {
                            JSONArray jsonArray = new JSONArray(decryptedJson);
                            pushTransaction = new Operation(jsonArray.getJSONObject(0));

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        String responseMessage = accept ? context.getString(R.string.notification_transaction_accepted) :
                            context.getString(R.string.notification_transaction_dennied);

                        if (pushTransaction != null) {
                            // Without a network connection, nothing is sent and the error
                            // notification is shown.
                            if (RequestManager.isNetworkConnected()) {

                                String urlString = RestClient.parseDomain(account.getDomain());
                                // The 6-digit OTP is computed from the seed bytes, taken in the
                                // platform default charset, and the transaction's challenge.
                                String otp = OtpGenerator.generateTotp(plainSeed.getBytes(), pushTransaction.getChallenge(), 6);

                                // Accept always sends status 1. Deny sends 0 to a server version 3
                                // and 2 to any other version; a version 2 server, for example,
                                // gets 2.
                                int status = pushTransaction.getServerVersion() == 3 ? 0 : 2;

                                RequestManager.sendToUrl(urlString, String.format("validate_transactions=%s&id=%s&otp=%s&status=%s&callback=AndroidCallback",
                                                sessionToken, pushTransaction.getTokenSyncTransactionId(), otp, accept ? 1 : status), MainActivity.class.getName(),
                                        response -> {
                                            showNotification(context,false, responseMessage, notificationId);
                                        },
                                        error -> {
                                            showNotification(context,false, context.getString(R.string.notification_transaction_error), notificationId);
                                        }
                                );
                                // Returning here skips the fallback error notification, because
                                // the result arrives later through the callbacks.
                                return;
                            }
                        }
                    }

                    // Reached on every failure path: no account, a seed that fails to parse,
                    // transaction JSON that fails to parse, or no network.
                    showNotification(context,false, context.getString(R.string.notification_transaction_error), notificationId);

                } else {
                    // The notification is cancelled first because the decision now continues in
                    // the dialog activity.
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    notificationManager.cancel(notificationId);

                    Bundle dataBundle = new Bundle();
                    dataBundle.putString("transactionData", transactionData);
                    dataBundle.putString("userId", userId);
                    dataBundle.putBoolean("accept", accept);
                    dataBundle.putInt("notificationId", notificationId);

                    Intent secondaryIntent = new Intent(context, InsertPassDialogActivity.class).putExtras(dataBundle);
                    // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP
                    // reuses an existing InsertPassDialogActivity in the task by clearing the
                    // activities above it.
                    secondaryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(secondaryIntent);
                }
            }
        }

        /**
         * Posting under the transaction's id replaces its accept/deny notification with a
         * text-only result. With removeAfterDelay true, the result is removed again after 2 seconds.
         */
        public static void showNotification(Context context, boolean removeAfterDelay, String text, int id)
        {
            String channel_id = "channelId";

            // Opens the main screen when the notification is tapped
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

            // No title is set. The text is used both as the content text and as the expanded big
            // text, so long messages are not cut off.
            Builder builder = new Builder(context, channel_id);
            builder.setSmallIcon(R.drawable.ic_notification);
            BigTextStyle style = new BigTextStyle();
            style.bigText(text);
            builder.setStyle(style);
            builder.setContentText(text);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);

            Notification localNotification;

            localNotification = builder.build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(id, localNotification);

            // new Handler() binds to the calling thread's Looper, so callers that pass true must
            // run on a thread that has one.
            if(removeAfterDelay) {
                // Remove the notification after 2 seconds
                new Handler().postDelayed(() -> notificationManager.cancel(id), 2000L);
            }
        }
    }
}
