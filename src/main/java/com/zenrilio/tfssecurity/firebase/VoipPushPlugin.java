/*
 * Bridges pushes and VoIP calls between native code and Flutter over one method channel, using
 * static fields that register sets. Notification payloads arrive through handleBundle. A
 * cold-start payload is held until Flutter calls register and the token fetch succeeds; later
 * payloads are sent at once. Dart starts and ends outgoing calls with startVoipCall and
 * endVoipCall, and call status changes come back as onStatusChanged events.
 */
package com.zenrilio.tfssecurity.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zenrilio.tfssecurity.voip.CallEventListener;
import com.zenrilio.tfssecurity.voip.CallManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class VoipPushPlugin implements MethodChannel.MethodCallHandler, CallEventListener {
    private static MethodChannel channel;
    /**
     * Set by the constructor. The messaging service checks it to decide whether Flutter can take a
     * message directly.
     */
    private static VoipPushPlugin instance;
    private static Activity activity;
    private static Map<String, String> startupBundle;

    CallManager connection;

    public VoipPushPlugin()
    {
        instance = this;
    }

    public static void register(FlutterEngine flutterEngine, Context context, Activity activity) {
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "plugin:oryx:voip_push_notification");
        VoipPushPlugin.activity = activity;
        channel.setMethodCallHandler(new VoipPushPlugin());
    }

    /**
     * Posts onto the activity's UI thread because channel calls must run on the main thread, while
     * the messaging service calls this from its own worker thread.
     */
    public static void dispatchMessage(final Map<String, String> msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("onMessage", msg);
            }
        });
    }

    /**
     * Flattens the extras into strings and adds isStartup. A non-String extra, such as the boolean
     * DISMISSED flag, comes through as its key with a null value.
     */
    public static void handleBundle(boolean isStartup, Bundle bundle)
    {
        HashMap<String, String> payload = new HashMap<>();
        payload.put("isStartup", String.valueOf(isStartup));
        for (String key : bundle.keySet()) {
            payload.put(key, bundle.getString(key));
        }

        if (isStartup == true) {
            startupBundle = payload;
        } else {
            dispatchMessage(payload);
        }
    }

    static Map getStartupBundle() {
        return VoipPushPlugin.startupBundle;
    }

    public static VoipPushPlugin getInstance() {
        return instance;
    }

    /**
     * Asks Firebase for the instance token. The result arrives later on the channel as onSuccess
     * with the token, or onFailure with the error message.
     */
    void fetchToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {

            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    channel.invokeMethod("onSuccess", task.getResult().getToken());

                    // The startup payload is sent once, after the first successful registration.
                    if (getStartupBundle() != null) {
                        Log.e("Startup", "sending bundle to app");
                        dispatchMessage(getStartupBundle());
                        startupBundle = null;
                    }
                } else {
                    // The "register" call itself is answered at once; results arrive as
                    // "onSuccess" or "onFailure".
                    channel.invokeMethod("onFailure", task.getException().getMessage());
                }
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if (methodCall.method.equals("register")) {
            fetchToken();
            result.success(null);
        }
        else if (methodCall.method.equals("startVoipCall")) {

            String handle = methodCall.argument("handle");
            String name = methodCall.argument("name");
            startCall(handle, name, result);
        }
        else if (methodCall.method.equals("endVoipCall")) {
            endCall(result);
        }
        else {
            result.notImplemented();
        }
    }

    /**
     * Replies true whether or not a call was open.
     */
    void endCall(MethodChannel.Result result)
    {
        if (connection != null) {
            connection.rejectCall();
            connection.release();
            connection = null;
        }
        result.success(true);
    }

    /**
     * After emitting a connecting status, returns to Dart the new call's uuid and the dialled
     * handle, with ipAddress empty and port 0. A SocketException from creating or placing the call
     * is returned as a channel error instead.
     */
    void startCall(String handle, String displayName, MethodChannel.Result result)
    {
        try {
            // A call still open is ended before the new one replaces it.
            if (connection != null) {
                connection.rejectCall();
                connection.release();
            }
            connection = new CallManager();
            connection.setListener(this);
            final String uuid = connection.placeOutgoingCall(handle, displayName);

            Map<String, Object> info = new HashMap<>();
            info.put("ipAddress", "");
            info.put("port", 0);
            info.put("mobileNumber", handle);
            info.put("uuid", uuid);

            onCallEvent("connecting", null);
            result.success(info);
        } catch (SocketException e) {
            result.error("Voip Error", "cound not start connection", null);
        }
    }

    @Override
    public void onCallEvent(String status, HashMap<String, Object> data) {
        final HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("status", status);
        eventData.put("data", data);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("onStatusChanged", eventData);
            }
        });
    }
}
