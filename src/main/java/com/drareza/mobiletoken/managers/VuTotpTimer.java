/*
 * Replaces the fixed countdown with OtpGenerator's time until the next code, read again on every
 * tick for the construction-time account. The timer never stops on its own: after each rollover it
 * reports 0 and keeps ticking.
 */
package com.drareza.mobiletoken.managers;

import app.token.OtpGenerator;

import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.views.MainItemView;

public class VuTotpTimer extends VuHotpTimer {

    public VuTotpTimer(VuTimerListener timerListener, Account account, MainItemView itemView, long millisInFuture) {
        super(timerListener, account, itemView, millisInFuture);
    }

    @Override
    protected Runnable getRunnable(final Account account) {
        return new Runnable() {
            @Override
            public void run() {
                // A remaining time above the stored one means the code rolled over. Setting
                // Long.MAX_VALUE after the post is safe, because the delayed runnable runs only
                // after this one returns.
                if (OtpGenerator.getTimeUntilNextCode(account) > millisTillFinish) {
                    onFinish();
                    onTimerFinished();
                    millisTillFinish = Long.MAX_VALUE;
                } else {
                    onTick(millisTillFinish);
                    millisTillFinish = OtpGenerator.getTimeUntilNextCode(account);
                    handler.postDelayed(runnable, countDownInterval);
                }
            }
        };
    }

    @Override
    protected void onTimerFinished() {
        // Reposting here restarts ticking right after each finish.
        handler.postDelayed(runnable, countDownInterval);
    }
}
