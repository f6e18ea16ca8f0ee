/*
 * Counts down on a Handler: every 100 ms the runnable reports the remaining milliseconds, with all
 * attached account/view pairs, to the listener, then subtracts 100 and posts itself again. At zero
 * or below it reports 0, calls the onTimerFinished hook and stops reposting. For example, 300
 * gives ticks at 300, 200 and 100, then 0. isRunning guards start and cancel, so after a finish a
 * later start posts nothing until cancel resets it.
 */
package com.drareza.mobiletoken.managers;

import android.os.Handler;

import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.views.MainItemView;

import java.util.HashMap;
import java.util.Map;

public class VuHotpTimer {
    private Map<Account, MainItemView> accountItemMap;
    private VuTimerListener listener;

    protected Handler handler;
    protected Runnable runnable;
    protected long millisTillFinish;
    protected long countDownInterval;
    private boolean isRunning;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the timer must be built on
     * a thread that has one, and its ticks run there.
     */
    public VuHotpTimer(VuTimerListener timerListener, Account account, MainItemView itemView, long millisInFuture) {
        accountItemMap = new HashMap<>();
        this.listener = timerListener;
        accountItemMap.put(account, itemView);
        this.millisTillFinish = millisInFuture;
        this.countDownInterval = 100;
        this.isRunning = false;

        handler = new Handler();
        runnable = getRunnable(account);
    }

    /**
     * Called from the constructor, so an override must not rely on subclass fields. The account is
     * the one passed at construction.
     */
    protected Runnable getRunnable(final Account account) {
        return new Runnable() {
            @Override
            public void run() {
                if (millisTillFinish <= 0) {
                    onFinish();
                    onTimerFinished();
                } else {
                    onTick(millisTillFinish);
                    millisTillFinish -= countDownInterval;
                    handler.postDelayed(runnable, countDownInterval);
                }
            }
        };
    }

    public long currentMillis() {
        return millisTillFinish;
    }

    /**
     * Keeps the existing view when the account is already attached.
     */
    public void addAccountAndView(Account account, MainItemView itemView) {
        if (!accountItemMap.containsKey(account)) {
            accountItemMap.put(account, itemView);
        }
    }

    /**
     * Removing the last pair also cancels the timer.
     */
    public void removeAccountAndView(Account account) {
        accountItemMap.remove(account);
        if (!isActive()) {
            cancel();
        }
    }

    public boolean isActive() {
        return accountItemMap.size() > 0;
    }

    public void start() {
        if (!isRunning) {
            handler.post(runnable);
            isRunning = true;
        }
    }

    public void cancel() {
        if (isRunning) {
            handler.removeCallbacks(runnable);
            isRunning = false;
        }
    }

    /**
     * The live map is passed, not a copy. Nothing is sent when there is no listener or it reports
     * isFinishing.
     */
    public void onFinish() {
        if (listener != null && !listener.isFinishing()) {
            listener.onTimerTick(0, accountItemMap);
        }
    }

    /**
     * Hook that runs after onFinish and does nothing here.
     */
    protected void onTimerFinished() {
    }

    public void onTick(long remainingMillis) {
        if (listener != null && !listener.isFinishing()) {
            listener.onTimerTick(remainingMillis, accountItemMap);
        }
    }
}
