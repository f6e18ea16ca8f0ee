package app.token;

import app.account.ui.AccountItemView;

import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.model.AccountType;

import java.util.HashMap;

/**
 * Registry of the account timers, by period for TOTP accounts and by
 * account id for the others
 */
public enum TimerRegistry
{
    INSTANCE;

    /**
     * PeriodTimer instances
     */
    public final HashMap<Long, PeriodTimer> periodTimers;
    public final HashMap<Long, AccountTimer> idTimers;

    private TimerRegistry()
    {
        periodTimers = new HashMap<Long, PeriodTimer>();
        idTimers = new HashMap<Long, AccountTimer>();
    }


    /**
     * Create an AccountTimer for the account and register it by the account id
     *
     * @param account
     * @param activity
     * @param itemView
     */
    public final void startIdTimer(Account account, ActivityState activity, AccountItemView itemView)
    {
        // A second call for the same id replaces the entry; the earlier timer is not stopped here.
        AccountTimer timer = new AccountTimer(activity, account, itemView, account.getPeriod());
        idTimers.put(account.getId(), timer);
    }

    /**
     * Create a PeriodTimer for the account's period if there is none, else add
     * an account-item listener to it
     *
     * @param account
     * @param activity
     * @param itemView
     * @param periodMillis
     */
    public final void startPeriodTimer(Account account, ActivityState activity, AccountItemView itemView, Long periodMillis)
    {
        // Unboxing throws NullPointerException when periodMillis is null.
        long periodValue = periodMillis;
        // Only the first account of a period sets the timer's value; later accounts just join as
        // listeners, and an account already listening keeps its first item view.
        if (!periodTimers.containsKey(account.getPeriod()))
        {
            PeriodTimer timer = new PeriodTimer(activity, account, itemView, periodValue);
            periodTimers.put(account.getPeriod(), timer);
        }
        else
        {
            PeriodTimer timer = periodTimers.get(account.getPeriod());
            HashMap<Account, AccountItemView> listeners = timer.listeners;
            if (!listeners.containsKey(account))
            {
                listeners.put(account, itemView);
            }
        }
    }

    /**
     * Start the account's timer if it is not already running.
     *
     * @param account
     */
    public void startTimer(Account account)
    {
        AccountTimer timer;
        // TOTP accounts share one timer per period, others have one each by id; an account with no
        // timer is ignored, and schedule does nothing when the timer already runs.
        if (account.getType().equals(AccountType.TOTP))
        {
            timer = periodTimers.get(account.getPeriod());
            if (timer == null)
                return;
        }
        else
        {
            timer = idTimers.get(account.getId());
            if (timer == null)
                return;
        }
        timer.schedule();
    }

    /**
     * Remove the account's listener and stop the timer if no more listeners
     * are left. A period timer is then removed from the registry; an id timer
     * is always removed.
     *
     * @param account
     */
    public void removeTimer(Account account)
    {

        AccountTimer timer = null;
        HashMap timersHashMap = null;
        HashMap listeners = null;
        long key;

        if (account.getType().equals(AccountType.TOTP))
        {
            timersHashMap = periodTimers;
            timer = periodTimers.get(account.getPeriod());
            if (timer == null)
                return;

            listeners = timer.listeners;
            listeners.remove(account);

            // The tick is cancelled only when the last listener leaves, so other accounts of the
            // same period keep updating.
            boolean hasListeners = listeners.size() > 0;
            if (!hasListeners && timer.running)
            {
                timer.handler.removeCallbacks(timer.tickRunnable);
                timer.running = false;
            }

            // A period timer that still has listeners stays registered.
            hasListeners = listeners.size() > 0;
            if (!hasListeners)
                key = account.getPeriod();
            else
                return;
        }
        else
        {
            timersHashMap = idTimers;
            timer = idTimers.get(account.getId());
            if (timer == null)
                return;

            listeners = timer.listeners;
            listeners.remove(account);

            boolean hasListeners = listeners.size() > 0;
            if (!hasListeners && timer.running)
            {
                timer.handler.removeCallbacks(timer.tickRunnable);
                timer.running = false;
            }

            // The id timer is removed from the map whether or not listeners remain.
            key = account.getId();
        }

        timersHashMap.remove(key);
    }
}
