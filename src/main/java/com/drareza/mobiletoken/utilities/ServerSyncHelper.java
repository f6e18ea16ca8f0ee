/*
 * Corrects the TOTP clock per domain using server times: the offset between each server's reported
 * time and the device clock is stored under that domain. callServerSyncAll syncs against Google
 * first, then walks the stored domain list one server at a time. callServerSync does the same for
 * a single domain, and callGoogleServerSync only updates the Google entry. The static success and
 * error counters are shared by every run and reset when a run starts.
 */
package com.drareza.mobiletoken.utilities;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import otp.OtpMac;
import time.ServerTime;
import com.drareza.mobiletoken.R;
import com.drareza.mobiletoken.exceptions.StorageException;
import com.drareza.mobiletoken.managers.RestClient;
import com.drareza.mobiletoken.managers.ResultCallback;
import com.drareza.mobiletoken.managers.StorageManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

public class ServerSyncHelper {

    // Updates the TOTP clock time correction of each domain with the
    // current time received from its server.

    private static int domainsSyncError, domainsSyncOk;

    /**
     * Shows the progress dialog if one is given, and dismisses it when the run ends or fails. If
     * the Google request fails, no other domain is tried.
     */
    public static void callServerSyncAll (final Activity activity, final MaterialDialog progress)
    {
        if (progress != null)
            progress.show();

        final ServerTime clock = ServerTime.getTotpClock(activity);
        final OtpMac otpProvider = new OtpMac(clock);

        domainsSyncOk = domainsSyncError = 0;

        RestClient.getGoogleDate(activity, new ResultCallback<Date>() {
            @Override
            public void onResultsAvailable(Date response) {
                setCorrectTime(response, otpProvider, "https://www.google.com");

                try {

                    ArrayList<String> domains = StorageManager.readDomains();
                    // The Google entry was already set above, so it is removed here to avoid
                    // requesting it again from the domain list.
                    domains.remove("https://www.google.com");

                    requestVuDate(activity, progress, domains, otpProvider, null);

                } catch (FileNotFoundException | StorageException e) {
                    // A failed domain read ends the run with no toast and no further sync.
                    if (progress != null)
                        progress.dismiss();
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(activity, R.string.sync_time_error, Toast.LENGTH_LONG).show();
                if (progress != null)
                    progress.dismiss();
            }
        });
    }

    public static void callGoogleServerSync(final Activity activity)
    {
        RestClient.getGoogleDate(activity, new ResultCallback<Date>() {
            @Override
            public void onResultsAvailable(Date date) {
                ServerTime clock = ServerTime.getTotpClock(activity);
                OtpMac otpProvider = new OtpMac(clock);
                setCorrectTime(date, otpProvider, "https://www.google.com");
            }

            @Override
            public void onError(String message) {
                Log.e("GoogleSync", "Fallo la sincro con server google con mensaje: " + message);

            }
        });
    }

    public static void callServerSync(final Activity activity, String domain, final ServerSyncCallback customCallback)
    {
        final ServerTime clock = ServerTime.getTotpClock(activity);
        final OtpMac otpProvider = new OtpMac(clock);

        ArrayList<String> domains = new ArrayList<>(1);
        domains.add(domain);
        // Resets the shared counters, so a run already in progress shares the same tally.
        domainsSyncOk = domainsSyncError = 0;

        requestVuDate(activity, null, domains, otpProvider, customCallback);
    }

    /**
     * Processes the list head first: each result or error removes domains.get(0) and recurses on
     * the rest, so requests are issued one after another. The list is changed in place. When it is
     * empty, the progress dialog is dismissed and the callback runs.
     */
    private static void requestVuDate(final Activity activity, final MaterialDialog progress,
                                      final ArrayList<String> domains, final OtpMac otpProvider,
                                      final ServerSyncCallback customCallback)
    {
        if (domains.size() > 0){

            RestClient.getVuDate(activity, domains.get(0), new ResultCallback<Date>() {
                @Override
                public void onResultsAvailable(Date response) {
                    domainsSyncOk++;

                    // Read before the removal below, so the offset is stored under the domain that
                    // answered.
                    setCorrectTime(response, otpProvider, domains.get(0));
                    domains.remove(0);

                    requestVuDate(activity, progress, domains, otpProvider, customCallback);

                    // True only after the last domain, so the summary toast appears once. The
                    // error text is chosen if any earlier domain failed.
                    if(domains.size() == 0){
                        String goodToastMessage = activity.getBaseContext().getString(R.string.sync_time_toast_ok);
                        String badToastMessage = activity.getBaseContext().getString(R.string.sync_time_toast_error);

                        Toast.makeText(
                                activity.getBaseContext(),
                                domainsSyncError > 0 ? badToastMessage : goodToastMessage,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }

                @Override
                public void onError(String message) {
                    domainsSyncError++;

                    Log.e(activity.getPackageName(), "Error requesting " + domains.get(0) + " time");
                    domains.remove(0);
                    requestVuDate(activity, progress, domains, otpProvider, customCallback);

                    // An error on the last domain always shows the error toast.
                    if(domains.size() == 0){
                        String badToastMessage = activity.getBaseContext().getString(R.string.sync_time_toast_error);

                        Toast.makeText(
                                activity.getBaseContext(),
                                badToastMessage,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            });

        } else {
            if (progress != null)
                progress.dismiss();
            Log.i("Sync TOTP", activity.getResources().getString(R.string.sync_time_corrected));


            // Called once every domain has been processed, whether or not its sync succeeded.
            if(customCallback != null){
                customCallback.onSynchronized();
            }
        }
    }

    /**
     * The offset is server time minus device time, truncated toward zero to whole seconds by long
     * division. A server 10,500 ms ahead stores 10, and one 10,500 ms behind stores -10.
     */
    private static void setCorrectTime(Date response, OtpMac otpProvider, String domain) {
        long systemTime = System.currentTimeMillis();
        long gmtTime = response.getTime();
        long offsetValue = Math.round((gmtTime - systemTime) / 1000);
        otpProvider.getTotpClock().setTimeCorrectionSeconds(offsetValue, domain);
    }
}
