package app.token;

import java.io.Serializable;

/**
 * Interface used to handle the responses of requests
 */
public interface ResultCallback
{
    /**
     * Method called in case of success of the requested operation
     *
     * @param value the value returned, or null if the operation doesn't return one
     */
    void onSuccess(Serializable value);

    /**
     * Method called in case of error of the requested operation
     *
     * @param error the error message
     */
    void onError(String error);
}
