package com.drareza.mobiletoken.activities;

import actions.DialogDismissListener;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.drareza.mobiletoken.model.Account;
import com.drareza.vumobiletoken.R;

import f.q_2;

import storage.TokenStorage;

import t0.f_2;
import t0.j_2;

import app.ui.PasscodeTransactionCallback;

public class InsertPassDialogActivity extends q_2{

    public static final int NO_CODE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            String body = bundle.getString("transactionData");
            String userId = bundle.getString("userId");
            final boolean accepted = bundle.getBoolean("accept");
            Account account = TokenStorage.findAccountByUser(userId);

            View view = View.inflate(this,R.layout.dialog_add_passcode, null);
            EditText input = (EditText)view.findViewById(R.id.dialog_add_passcode_input);
            input.setHint(getString(R.string.add_passcode_title));

            final f_2 builder = new f_2(this);
            builder.a(R.string.waiting_for_server);
            builder.g();
            final j_2 dialog = new j_2(builder);

            String ok = accepted ? getString(R.string.dialog_accept_notification_title) : getString(R.string.dialog_deny_notification_title);
            final f_2 dialogBuilder = new f_2(this);
            dialogBuilder.b = ok;
            dialogBuilder.c(view);
            dialogBuilder.f(android.R.string.ok);
            dialogBuilder.e();
            dialogBuilder.v = new PasscodeTransactionCallback(this, input, dialog, account, body, accepted);
            dialogBuilder.w = new DialogDismissListener(13, this);

            final j_2 passcodeDialog = new j_2(dialogBuilder);
            passcodeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialogBuilder.y = false;
            dialogBuilder.z = false;
            passcodeDialog.show();
            input.requestFocus();

        }
    }
}
