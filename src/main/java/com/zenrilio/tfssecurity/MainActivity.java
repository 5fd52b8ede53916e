/*
 * Hosts the Flutter UI, registers four native method channels on its engine and passes
 * notification payloads to the push plugin. A payload on the launching intent is kept as a startup
 * payload until Flutter registers for pushes. A payload that reaches an activity already running
 * goes to Flutter at once.
 */
package com.zenrilio.tfssecurity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrilio.tfssecurity.connectivity.ConnectivityPlugin;
import com.zenrilio.tfssecurity.devicesettings.DeviceSettingsPlugin;
import com.zenrilio.tfssecurity.sound.SoundPlayerPlugin;
import com.zenrilio.tfssecurity.firebase.VoipPushPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Each plugin keeps the context in a static field. The push plugin also keeps this
        // activity so it can post channel calls on its UI thread.
        VoipPushPlugin.register(flutterEngine, getBaseContext(), this);
        SoundPlayerPlugin.register(flutterEngine, getBaseContext());
        DeviceSettingsPlugin.register(flutterEngine, getBaseContext());
        ConnectivityPlugin.register(flutterEngine, getBaseContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Startup", "oncreate");

        Intent intent = getIntent();
        if (intent != null) {
            // The messaging service puts this extra on the intents it builds for notification taps
            // and dismissals.
            Bundle payload = intent.getBundleExtra("NOTIFICATION");
            if (payload != null) {
                Log.e("Startup", "bundle is not empty");
                VoipPushPlugin.handleBundle(true, payload);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle payload = intent.getBundleExtra("NOTIFICATION");
        if (payload != null) {
            // A notification tap with CLEAR_TOP and SINGLE_TOP arrives here instead of starting a
            // new instance, so the payload is sent to Dart right away.
            VoipPushPlugin.handleBundle(false, payload);
        }
    }
}
