/*
 * Sets a static reference to itself in onCreate and registers itself for activity lifecycle
 * callbacks, so each start and stop of any of the app's activities moves a static counter that
 * isInForeground reads. The server getters read string resources on each call.
 */
package com.zenrilio.tfssecurity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Holds the server settings and tells whether an activity of the app is in the foreground.
 */
public class ZenriLioApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static ZenriLioApplication instance;
    /**
     * Activities started and not yet stopped.
     */
    private static int startedActivities;

    public static ZenriLioApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    public static boolean isInForeground() {
        // A count rather than a flag: when one activity opens another, the new one starts before
        // the old one stops (for example 1 to 2 to 1), so the app never reads as in the background
        // in between.
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startedActivities = 0;
        registerActivityLifecycleCallbacks(this);
    }

    public String getServerHost() {
        return getString(R.string.server_host);
    }

    public String getApiBaseUrl() {
        return getString(R.string.api_base_url);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
