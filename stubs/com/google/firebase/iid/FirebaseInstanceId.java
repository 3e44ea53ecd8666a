// Stand-in for Firebase's FirebaseInstanceId.
// The push service can't be reached from here, so the device token is made locally, once per install.
package com.google.firebase.iid;

import android.app.Activity;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task getInstanceId() {
        return new Task(() -> token);
    }

    /** Firebase's Task, already complete. */
    public static class Task {
        private final InstanceIdResult result;

        Task(InstanceIdResult result) {
            this.result = result;
        }

        public Task addOnSuccessListener(Activity activity, OnSuccessListener<? super InstanceIdResult> listener) {
            listener.onSuccess(result);
            return this;
        }
    }
}
