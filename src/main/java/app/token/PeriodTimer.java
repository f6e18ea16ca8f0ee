package app.token;

import app.account.ui.AccountItemView;

import com.drareza.mobiletoken.model.Account;

import tasks.AccountRunnable;

/**
 * Timer shared by the accounts of one period; each tick is posted again
 * after intervalMs.
 */
public final class PeriodTimer extends AccountTimer
{
    protected PeriodTimer()
    {
        // With no activity, notifyListeners never posts an update from this timer.
        super(null, null, null, 0L);
    }

    public PeriodTimer(ActivityState activity, Account account, AccountItemView listener, long time)
    {
        super(activity, account, listener, time);
    }

    @Override
    public final Runnable createTickRunnable(final Account account)
    {
        return new AccountRunnable(this, account, 10);
    }

    @Override
    public final void onTick()
    {
        // The tick runnable is posted again 100 ms later, until TimerRegistry removes its
        // callbacks from the handler.
        handler.postDelayed(tickRunnable, intervalMs);
    }

}
