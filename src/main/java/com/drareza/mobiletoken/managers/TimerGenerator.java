/*
 * Singleton registry that owns the countdown timers behind the item views. TOTP accounts share one
 * VuTotpTimer per period, keyed by period, while each HOTP account gets its own VuHotpTimer keyed
 * by account id. Callers register a timer and then start it. unsetTimer detaches one account,
 * stopAllTimers pauses every timer but keeps them, and unsetAllTimers cancels and forgets them
 * all.
 */
package com.drareza.mobiletoken.managers;

import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;
import com.drareza.mobiletoken.views.MainItemView;

import java.util.HashMap;
import java.util.Map;

public enum TimerGenerator {
    INSTANCE;

    private Map<Long, VuTotpTimer> totpTimerMap;
    private Map<Long, VuHotpTimer> hotpTimerMap;

    TimerGenerator() {
        totpTimerMap = new HashMap<>();
        hotpTimerMap = new HashMap<>();
    }

    /**
     * The account's period becomes the countdown length. A second call for the same id replaces
     * the map entry.
     */
    public void setHotpTimer(Account account, VuTimerListener timerListener, MainItemView view) {
        VuHotpTimer timer = new VuHotpTimer(timerListener,
                                            account,
                                            view,
                                            account.getPeriod());
        hotpTimerMap.put(account.getId(), timer);
    }

    /**
     * The first account with a given period creates the shared timer with time. Later accounts
     * with that period join it, and their time argument is ignored.
     */
    public void setTotpTimer(Account account, VuTimerListener timerListener, MainItemView view, Long time) {
        if (!totpTimerMap.containsKey(account.getPeriod())) {
            VuTotpTimer timer = new VuTotpTimer(timerListener, account, view, time);
            totpTimerMap.put(account.getPeriod(), timer);
        } else {
            VuTotpTimer timer = totpTimerMap.get(account.getPeriod());
            timer.addAccountAndView(account, view);
        }
    }

    /**
     * A TOTP timer is dropped only when its last account leaves, because removeAccountAndView
     * cancels it then. An HOTP timer is always removed.
     */
    public void unsetTimer(Account account) {
        if (account.getType()
                   .equals(AccountType.TOTP)) {
            VuTotpTimer timer = totpTimerMap.get(account.getPeriod());
            if (timer != null) {
                timer.removeAccountAndView(account);
                if (!timer.isActive()) {
                    totpTimerMap.remove(account.getPeriod());
                }
            }
        } else {
            VuHotpTimer timer = hotpTimerMap.get(account.getId());
            if (timer != null) {
                timer.removeAccountAndView(account);
                hotpTimerMap.remove(account.getId());
            }
        }
    }

    /**
     * Does nothing when no timer is registered. start only posts if the timer is not already
     * running.
     */
    public void startTimer(Account account) {
        if (account.getType()
                   .equals(AccountType.TOTP)) {
            VuTotpTimer timer = totpTimerMap.get(account.getPeriod());
            if (timer != null) {
                timer.start();
            }
        } else {
            VuHotpTimer timer = hotpTimerMap.get(account.getId());
            if (timer != null) {
                timer.start();
            }
        }
    }

    public void startAllTimers() {
        for (VuTotpTimer timer : totpTimerMap.values()) {
            timer.start();
        }
        for (VuHotpTimer timer : hotpTimerMap.values()) {
            timer.start();
        }
    }

    public void unsetAllTimers() {
        for (VuTotpTimer timer : totpTimerMap.values()) {
            timer.cancel();
        }
        for (VuHotpTimer timer : hotpTimerMap.values()) {
            timer.cancel();
        }
        totpTimerMap.clear();
        hotpTimerMap.clear();
    }

    /**
     * Leaves the maps intact, so startAllTimers can resume the same timers later. An HOTP
     * countdown continues from the remaining time it had.
     */
    public void stopAllTimers() {
        for (VuTotpTimer timer : totpTimerMap.values()) {
            timer.cancel();
        }
        for (VuHotpTimer timer : hotpTimerMap.values()) {
            timer.cancel();
        }
    }

}
