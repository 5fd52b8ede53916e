/*
 * Answers Flutter's isConnected query on its own channel with whether the active network has been
 * validated, meaning Android confirmed it reaches the internet rather than only being attached.
 * register must run first, since it stores the context the check reads.
 */
package com.zenrilio.tfssecurity.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ConnectivityPlugin implements MethodChannel.MethodCallHandler {

    private static MethodChannel channel;
    private static Context appContext;

    public static void register(FlutterEngine flutterEngine, Context appContext) {
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "plugin:oryx:connectivity");
        ConnectivityPlugin.appContext = appContext;
        channel.setMethodCallHandler(new ConnectivityPlugin());
    }

    /**
     * Reports false when there is no active network (no capabilities), when the network is not
     * validated, and when the lookup throws.
     */
    private boolean isConnected() {
        boolean result = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities networkCapabilities = connectivityManager
                    .getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities != null) {
                result = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if (methodCall.method.equals("isConnected")) {
            boolean isConnected = isConnected();
            result.success(isConnected);
        } else {
            // Any other method name gets notImplemented, which the Dart side sees as a
            // MissingPluginException.
            result.notImplemented();
        }
    }
}
