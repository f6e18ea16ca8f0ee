// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a data message
// as a Bundle of its keys, with the data map the receiving service builds from it once.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.collection.ArrayMap;

public class RemoteMessage {

    public final Bundle bundle;

    public ArrayMap<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
