package com.google.firebase.iid;

/**
 * Stand-in for Firebase's InstanceIdResult (not served as a library): the push token issued by
 * {@link FirebaseInstanceId}.
 */
public interface InstanceIdResult {
    /**
     * Lacks Firebase's getId().
     */
    String getToken();
}
