package app.token;

import android.os.Handler;

import app.account.ui.AccountItemView;

import app.ui.HotpProgressUpdater;

import com.drareza.mobiletoken.activities.MainActivity;
import com.drareza.mobiletoken.model.Account;

import java.util.HashMap;

import common.TimerRunnable;

/**
 * Posts a tick runnable on a Handler and updates the account listeners on
 * the UI thread.
 */
 public class AccountTimer
{
    public final HashMap<Account, AccountItemView> listeners;
    public final ActivityState activity;

    /**
     * The value given at creation.
     */
    public long lastValue;

    /**
     * Delay in milliseconds between the ticks of a PeriodTimer.
     */
    public final long intervalMs;
    public boolean running;
    public final Handler handler;
    public final Runnable tickRunnable;


    /**
     * Starts stopped with a 100 ms interval; schedule posts the first tick.
     */
    public AccountTimer(ActivityState activity, Account account,
                        AccountItemView listener, long time)
    {
        super();
        this.listeners = new HashMap<Account, AccountItemView>();
        this.activity = activity;
        this.listeners.put(account, listener);
        this.lastValue = time;
        this.intervalMs = 100;
        this.running = false;
        // The Handler binds to the looper of the constructing thread, which must have one or
        // construction throws.
        handler = new Handler();
        // This overridable method runs inside the constructor, before any subclass fields are set;
        // PeriodTimer's version uses only its arguments.
        tickRunnable = createTickRunnable(account);
    }

    public Runnable createTickRunnable(final Account account)
    {
        return new TimerRunnable(6, this);
    }

    /**
     * Empty here; PeriodTimer overrides it to post the next tick.
     */
    public void onTick()
    {
    }

    /**
     * Notify Account listeners
     */
    public final void notifyListeners()
    {
        // No update once the activity is finishing; the activity must be a MainActivity, or the
        // cast throws ClassCastException.
        if (activity != null && !activity.isFinishing())
        {
            MainActivity main = (MainActivity) activity;
            HotpProgressUpdater mAction = new HotpProgressUpdater(main, listeners, 0);

            synchronized (main)
            {
                // UI can only be updated from the UIThread.
                main.runOnUiThread(mAction);
            }
        }
    }

    /**
     * Notify Account listeners with the time until the next code
     */
    public final void notifyListenersWithTime(long timeUntilNextCode)
    {
        if (activity != null && !activity.isFinishing())
        {
            MainActivity main = (MainActivity) activity;
            HotpProgressUpdater mAction = new HotpProgressUpdater(main, listeners, timeUntilNextCode);

            synchronized (main)
            {
                // UI can only be updated from the UIThread.
                main.runOnUiThread(mAction);
            }
        }
    }

    public final void schedule()
    {
        // Calling again while running posts nothing; removeTimer clears running when it removes
        // the callbacks.
        if (!running)
        {
            handler.post(tickRunnable);
            running = true;
        }
    }
}
