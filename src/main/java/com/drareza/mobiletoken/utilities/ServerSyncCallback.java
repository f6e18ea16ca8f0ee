/*
 * Notified once a time sync has processed every listed domain.
 */
package com.drareza.mobiletoken.utilities;

public interface ServerSyncCallback {

    void onSynchronized();

}
