// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging: the token
// is issued and kept locally (FirebaseApp) instead of by Google's servers.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseMessaging {

    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public Task<String> getToken() {
        // Returns an already completed Task; Firebase fetches the token asynchronously.
        return Tasks.forResult(app.getToken());
    }
}
