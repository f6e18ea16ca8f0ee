package app.token;

/**
 * Timers check this to stop updating a screen that is going away.
 */
public interface ActivityState
{
    /**
     * Whether the activity is finishing.
     *
     * @return true if the activity is finishing
     */
    public abstract boolean isFinishing();

}
