/*
 * Drives a four-circle numeric PIN pad in one of two modes picked by the "screenModeKey" intent
 * extra. In setup mode the user types a four-digit PIN twice, and a match stores
 * OtpGenerator.hashPassword of it under "password_block" in the "CommonPrefs" preferences. In
 * verify mode that stored value is loaded in onCreate and checked with OtpGenerator.verifyScrypt.
 * A match returns RESULT_OK, clears VuMobileTokenApp.lockScreenShown and finishes. Each digit
 * button reports through padButtonClick, which grows enteredPin and fills the next circle, so
 * enteredPin, firstPin and the circles share state across calls.
 */
package com.drareza.mobiletoken.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drareza.mobiletoken.VuMobileTokenApp;
import com.drareza.vumobiletoken.R;

import com.afollestad.materialdialogs.MaterialDialog;

import theme.ThemeHelper;

import app.token.OtpGenerator;

import app.ui.DialogDismissAction;

public class PadButtonScreenActivity extends Activity implements View.OnClickListener {
    /**
     * Set in onCreate to true when the mode extra is greater than zero; a missing extra gives 0,
     * which means verify mode.
     */
    public boolean isSetupMode = false;

    public TextView statusText;
    public View pinCircle1;
    public View pinCircle2;
    public View pinCircle3;
    public View pinCircle4;
    /**
     * Digits typed so far. Its length, from 1 to 4, chooses which circle padButtonClick fills.
     */
    public String enteredPin = "";
    public boolean firstPinEntered = false;
    /**
     * In setup mode this holds the first complete entry until the second entry confirms it or
     * resetClick forgets it.
     */
    public String firstPin = "";
    /**
     * Loaded only in verify mode; it is an empty string when no PIN has been stored.
     */
    public String storedPassword;
    // the first back press only arms the warning dialog
    public boolean backPressArmed = false;


    /**
     * Registered on the reset button in both modes, so that button wipes the typed digits and
     * empties every circle but keeps firstPin.
     */
    @Override
    public void onClick(View v) {
        clearEntry();
    }

    public final void clearEntry() {
        enteredPin = "";
        pinCircle1.setBackgroundResource(R.drawable.pad_circle_empty);
        pinCircle2.setBackgroundResource(R.drawable.pad_circle_empty);
        pinCircle3.setBackgroundResource(R.drawable.pad_circle_empty);
        pinCircle4.setBackgroundResource(R.drawable.pad_circle_empty);
    }
    @Override
    public final void onBackPressed() {
        // From the second press on, a non-cancelable dialog is shown instead of leaving the
        // screen, and backPressArmed is not reset anywhere here; the OK button runs
        // DialogDismissAction(0, this).
        if (backPressArmed) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.password_block_back_title);
            builder.content(R.string.password_block_back_message);
            builder.positiveText(android.R.string.ok);
            builder.cancelable(false);
            builder.onPositive(new DialogDismissAction(0, this));
            builder.build().show();
        } else {
            backPressArmed = true;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_pad_button_screen);

        statusText = findViewById(R.id.pad_text);
        Button cancel = findViewById(R.id.pad_cancel);
        Button reset = findViewById(R.id.pad_reset);

        pinCircle1 = findViewById(R.id.pad_circle_1);
        pinCircle2 = findViewById(R.id.pad_circle_2);
        pinCircle3 = findViewById(R.id.pad_circle_3);
        pinCircle4 = findViewById(R.id.pad_circle_4);

        Intent startIntent = getIntent();
        int mode = startIntent.getIntExtra("screenModeKey", 0);
        isSetupMode = mode > 0;

        if (!isSetupMode) {
            // In verify mode the cancel button is hidden, and cancelClick also does nothing unless
            // setup mode is on.
            cancel.setVisibility(View.INVISIBLE);
            reset.setOnClickListener(this);
            SharedPreferences commonPrefs = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
            storedPassword = commonPrefs.getString("password_block", "");
        } else {
            cancel.setVisibility(View.VISIBLE);
            reset.setOnClickListener(this);
        }
    }

    public void padButtonClick(View v) {
        View circleToFill;
        // The view tag must be a String holding an integer, or parseInt throws
        // NumberFormatException; for example, tag "7" yields digit 7.
        String num = (String) v.getTag();
        int digit = Integer.parseInt(num);

        // only single digits are accepted
        if (digit >= 0 && digit <= 9) {
            enteredPin += num;
        } else {
            return;
        }

        // An entry longer than four characters maps to null, so a stray extra tap fills nothing
        // and no check runs.
        switch (enteredPin.length()) {
            case 1:
                circleToFill = pinCircle1;
                break;
            case 2:
                circleToFill = pinCircle2;
                break;
            case 3:
                circleToFill = pinCircle3;
                break;
            case 4:
                circleToFill = pinCircle4;
                break;
            default:
                circleToFill = null;
        }

        if (circleToFill != null) {
            circleToFill.setBackgroundResource(R.drawable.pad_circle_filled);

            if (enteredPin.length() == 4) {

                if (isSetupMode) {
                    // First full entry: it is saved, the pad is cleared and the prompt asks for
                    // the PIN again.
                    if (!firstPinEntered) {
                        firstPin = enteredPin;
                        firstPinEntered = true;
                        clearEntry();
                        statusText.setText(R.string.pad_re_enter_pin);
                    } else {
                        // Only the hash is written, and apply() saves it in the background before
                        // the activity finishes. On a mismatch firstPin is kept, so the user
                        // retries just the confirmation.
                        if (firstPin.equals(enteredPin)) {
                            SharedPreferences commonPrefs = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = commonPrefs.edit();
                            editor.putString("password_block", OtpGenerator.hashPassword(firstPin));
                            editor.apply();
                            finish();
                        } else {
                            clearEntry();
                            statusText.setText(R.string.pad_incorrect_pin_retry);
                        }
                        return;
                    }
                } else {
                    // Only a matching entry clears the app-wide lockScreenShown flag.
                    if (!TextUtils.isEmpty(enteredPin) && OtpGenerator.verifyScrypt(enteredPin, storedPassword)) {
                        setResult(RESULT_OK);
                        VuMobileTokenApp.lockScreenShown = false;
                        finish();
                    } else {
                        // A wrong PIN empties the pad and shows an informational dialog; the user
                        // can start typing again right away.
                        clearEntry();
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                        builder.content(R.string.passcode_incorrect);
                        builder.positiveText(android.R.string.ok);
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Finishes without saving only in setup mode; otherwise the tap is ignored.
     */
    public void cancelClick(View v) {
        if (isSetupMode) {
            finish();
        }
    }

    /**
     * Sends setup back to its first step by forgetting firstPin and restoring the initial prompt.
     */
    public void resetClick(View v) {
        enteredPin = "";
        firstPinEntered = false;
        statusText.setText(R.string.pad_enter_pin);
        firstPin = "";
    }

}
