// Stand-in for Firebase's FirebaseInstanceId (l() = getInstance, b() = getInstanceId).
// The push service can't be reached from here, so the device token is made locally, once per install.
package com.google.firebase.iid;

import android.app.Activity;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId l() {
        return INSTANCE;
    }

    public Task b() {
        return new Task(() -> token);
    }

    public static class Task {
        private final c.c.c.k.a result;

        Task(c.c.c.k.a result) {
            this.result = result;
        }

        public Task a(Activity activity, c.c.a.b.k.e_2<? super c.c.c.k.a> listener) {
            listener.onSuccess(result);
            return this;
        }
    }
}
