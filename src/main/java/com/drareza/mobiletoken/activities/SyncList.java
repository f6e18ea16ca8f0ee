/*
 * Lists pending operations for one sync account whose name, seed, id and domain arrive as intent
 * extras. Every onResume calls startSync, which asks the server for the account's transactions
 * with a get_transactions request and passes the reply to TransactionsListener together with the
 * seed. Approving or rejecting an operation calls validateTransaction, which sends a
 * validate_transactions request carrying a six-digit TOTP built from the seed and the operation's
 * challenge. Both requests go to /vuserver/public/s.php on the parsed domain and show the shared
 * progress dialog first.
 */
package com.drareza.mobiletoken.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.token.OtpGenerator;
import app.token.RequestManager;
import app.token.TimeCallback;

import toast.ToastNotifier;

import com.drareza.mobiletoken.model.Operation;

import com.drareza.vumobiletoken.R;

import com.drareza.mobiletoken.managers.RestClient;

import listener.TransactionsListener;

import notifier.DialogNotifier;

import java.util.ArrayList;

import com.afollestad.materialdialogs.MaterialDialog;

import app.ui.BaseTokenActivity;
import app.ui.ManualTokenClickListener;
import app.ui.SyncOperationAdapter;

public class SyncList extends BaseTokenActivity {

    public static final int RESULT_CANCELLED = 0;
    public TextView noOperationsText;
    public SyncOperationAdapter operationsAdapter;

    public String syncName;
    public String syncSeed;
    public String syncId;
    public String syncDomain;

    /**
     * Sent as the status parameter of validate_transactions: approvedStatus when approving,
     * rejectedStatus when rejecting.
     */
    public int approvedStatus;
    public int rejectedStatus;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Extras are read only when present. syncDomain is not checked afterwards, so it can still
        // be null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            syncName = getIntent().getExtras().getString("argSyncName");
            syncSeed = getIntent().getExtras().getString("argSyncSeed");
            syncId = getIntent().getExtras().getString("argSyncId");
            syncDomain = getIntent().getExtras().getString("argSyncDomain");
        }

        // Name, seed and id are required. Without them the activity reports RESULT_CANCELLED and
        // finishes.
        if (syncName == null || syncSeed == null || syncId == null) {
            setResult(RESULT_CANCELLED);
            finish();
        }

        ListView operations = (ListView) findViewById(R.id.operations);
        noOperationsText = ((TextView) findViewById(R.id.no_operations_text));

        // An indeterminate progress dialog shared by both requests. It is built here because
        // onResume, which calls startSync, runs only after onCreate.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(R.string.waiting_for_server);
        builder.progress(true, 0);
        progressDialog = builder.build();
        final View refresh = findViewById(R.id.refresh_button);
        if (refresh != null) {
            refresh.setOnClickListener(new ManualTokenClickListener(this, 1));
        }

        // The adapter starts with an empty list and receives this activity, so list rows can call
        // back into it.
        operationsAdapter = new SyncOperationAdapter(this, this, new ArrayList<Operation>());
        if (operations != null) {
            operations.setAdapter(operationsAdapter);
        }

    }

    public MaterialDialog progressDialog;

    public final void validateTransaction(Operation transaction, boolean approved) {
        progressDialog.show();

        String domain = this.syncDomain;
        String vuserId = syncId;
        String secretSeed = this.syncSeed;
        int status = (approved) ? approvedStatus : rejectedStatus;

        ToastNotifier notifier = new ToastNotifier(23, this);

        // When there is no network, the error goes to the notifier and no request is sent.
        if (!RequestManager.INSTANCE.isNetworkConnected()) {
            notifier.onError(getResources().getString(R.string.no_internet));
        } else {
            String urlBase = RestClient.parseDomain(domain);
            String urlPath = "/vuserver/public/s.php";
            // The operation's challenge is used as the TOTP time input. The seed is turned into
            // bytes with getBytes(), which uses the platform default charset.
            long timestamp = transaction.getChallenge();
            int digits = 6;

            String otp = OtpGenerator.generateTotp(secretSeed.getBytes(), timestamp, digits);

            // For example, id "42", transaction id "9", otp "123456" and status 1 give
            // "validate_transactions=42&id=9&otp=123456&status=1&callback=AndroidCallback".
            String urlParam = String.format("validate_transactions=%s&id=%s&otp=%s&status=%s&callback=AndroidCallback", vuserId, transaction.getTokenSyncTransactionId(), otp, status);

            // Both TimeCallback instances wrap the same notifier and differ only in their numeric
            // argument.
            RequestManager.sendFromActivity(urlBase, urlPath, urlParam, this, new TimeCallback(notifier, 10), new TimeCallback(notifier, 11));
        }
    }

    public final void startSync() {
        progressDialog.show();

        String domain = this.syncDomain;
        String vuserId = this.syncId;
        String secretSeed = this.syncSeed;

        DialogNotifier notifier = new DialogNotifier(28, this);

        if (!RequestManager.INSTANCE.isNetworkConnected()) {
            notifier.onError(getResources().getString(R.string.no_internet));
        } else {
            String urlBase = RestClient.parseDomain(domain);
            String urlPath = "/vuserver/public/s.php";
            // For example, syncId "42" gives "get_transactions=42&callback=AndroidCallback".
            String urlParam = String.format("get_transactions=%s&callback=AndroidCallback", vuserId);

            RequestManager.sendFromActivity(urlBase, urlPath, urlParam, this, new TransactionsListener(secretSeed, notifier, 7), new TimeCallback(notifier, 6));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow in the action bar is routed through onBackPressed, so it behaves like the
        // back key.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The list is reloaded on every resume, including the first start and any return from
        // another screen.
        startSync();
    }

}
