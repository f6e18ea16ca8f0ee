// Stand-in for Firebase's com.google.firebase.FirebaseApp: Google's servers cannot be reached here,
// so the default app only keeps the messaging token this install was issued locally.
package com.google.firebase;

import java.security.SecureRandom;

public class FirebaseApp {

    private static final FirebaseApp DEFAULT = new FirebaseApp();

    private String token;

    /**
     * Always returns one instance; Firebase throws IllegalStateException if the default app was
     * never initialized.
     */
    public static FirebaseApp getInstance() {
        return DEFAULT;
    }

    /**
     * Issues the token on first use and keeps it for the life of the process.
     */
    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder("local-");
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
        }
        return token;
    }
}
