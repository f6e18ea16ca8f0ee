/*
 * Callback through which a timer pushes the remaining time and its account-to-view pairs to the
 * screen.
 */
package com.drareza.mobiletoken.managers;

import com.drareza.mobiletoken.model.Account;
import com.drareza.mobiletoken.views.MainItemView;

import java.util.Map;

public interface VuTimerListener {
    void onTimerTick(long millisTillFinish, Map<Account, MainItemView> accountItemMap);

    boolean isFinishing();
}
