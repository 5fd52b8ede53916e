/*
 * Lets Flutter open the system location settings screen through the openGpsSettings method on its
 * own channel. register stores the context used to start that screen, so it must run before any
 * call arrives.
 */
package com.zenrilio.tfssecurity.devicesettings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DeviceSettingsPlugin implements MethodChannel.MethodCallHandler {

    private static MethodChannel channel;
    private static Context appContext;

    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        launchIntent(intent);
    }

    private void launchIntent(Intent intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    public static void register(FlutterEngine flutterEngine, Context appContext) {
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "plugin:oryx:device_settings");
        DeviceSettingsPlugin.appContext = appContext;
        channel.setMethodCallHandler(new DeviceSettingsPlugin());
    }
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if (methodCall.method.equals("openGpsSettings")) {
            openLocationSettings();
            // The reply goes out right after the launch request, so the Dart future completes
            // without waiting for the user to leave settings.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
