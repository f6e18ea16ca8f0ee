/*
 * A Runnable that reads and writes the counters of the AccountTimer it holds. Each run either
 * reports and reposts the timer's tick or ends the countdown.
 */
package common;

import app.token.AccountTimer;

/**
 * Tick of an AccountTimer (6): counts lastValue down by intervalMs and reports it; at zero it
 * reports 0 once and stops posting.
 */
public final class TimerRunnable implements Runnable {
    public final int id;
    public final AccountTimer timer;

    public TimerRunnable(int id, AccountTimer timer) {
        this.id = id;
        this.timer = timer;
    }

    @Override
    public void run() {
        switch (id) {
            default:
                // With an interval of 1000 and lastValue 3000, runs report 3000, 2000 and 1000.
                // The fourth run finds 0, notifies, and calls onTick instead of posting again.
                if (timer.lastValue <= 0) {
                    timer.notifyListeners();
                    timer.onTick();
                } else {
                    timer.notifyListenersWithTime(timer.lastValue);
                    timer.lastValue -= timer.intervalMs;
                    timer.handler.postDelayed(timer.tickRunnable, timer.intervalMs);
                }
                return;
        }
    }
}
