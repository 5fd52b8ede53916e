package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stand-in for Firebase's FirebaseInstanceId (Google's push service, reached through the phone's
 * Play services, is not served as a library): issues this install's push token, made at random, in
 * a real Task. It fails only after a test's own call to {@link #setFailure}.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private static Exception failure;
    private final String token;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public static void setFailure(Exception exception) {
        failure = exception;
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (failure != null) {
            return Tasks.forException(failure);
        }
        // Completed at once here; Firebase completes it after its servers answer.
        return Tasks.forResult(() -> token);
    }
}
