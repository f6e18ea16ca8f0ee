/*
 * One tick of a PeriodTimer countdown. It compares the time left for the account's code with
 * timer.lastValue. It then either signals a rollover through notifyListeners and onTick, or
 * reports the previous reading and reposts tickRunnable after intervalMs.
 */
package tasks;

import app.token.OtpGenerator;
import app.token.PeriodTimer;

import com.drareza.mobiletoken.model.Account;

/**
 * Tick of a PeriodTimer (10): reports the time left until the account's next code; when that time
 * grows, the period rolled over and the listeners get 0 (a new code).
 */
public final class AccountRunnable implements Runnable {
    public final PeriodTimer timer;
    public final Account account;
    public final int id;

    public AccountRunnable(PeriodTimer timer, Account account, int id) {
        this.timer = timer;
        this.account = account;
        this.id = id;
    }

    @Override
    public void run() {
        switch (id) {
            default:
                // The time left normally shrinks; a larger value means a new period has begun,
                // e.g. lastValue 1200 ms followed by a reading of 29800 ms.
                if (OtpGenerator.getTimeUntilNextCode(account) > timer.lastValue) {
                    timer.notifyListeners();
                    timer.onTick();
                    // The next run reports once, then reloads the real time left.
                    timer.lastValue = Long.MAX_VALUE;
                } else {
                    // Listeners get the value read on the previous tick, and lastValue is then
                    // refreshed for the next comparison.
                    timer.notifyListenersWithTime(timer.lastValue);
                    timer.lastValue = OtpGenerator.getTimeUntilNextCode(account);
                    timer.handler.postDelayed(timer.tickRunnable, timer.intervalMs);
                }
                return;
        }
    }
}
