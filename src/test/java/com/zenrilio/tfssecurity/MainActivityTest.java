/*
 * Robolectric tests that set up MainActivity and speak to it through its Flutter engine's
 * DartExecutor. They check that its method channels answer, and that the foreground flag in
 * ZenriLioApplication and the connectivity channel follow the host's state.
 */
package com.zenrilio.tfssecurity;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersEveryChannelAndTellsTheForeground() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZenriLioApplication);
        // setup has run onStart, so the started count is 1.
        assertTrue(ZenriLioApplication.isInForeground());

        DartExecutor dart = main.get().getFlutterEngine().getDartExecutor();
        for (String channel : new String[]{"plugin:oryx:voip_push_notification", "plugin:oryx:sound_player",
                "plugin:oryx:device_settings", "plugin:oryx:connectivity"}) {
            // The channel name is the assertion message, so a failure names which of the four
            // channels gave a reply kind other than notImplemented.
            assertEquals(channel, "notImplemented", dart.invokeFromDart(channel, new MethodCall("unknown", null)).kind);
        }

        main.pause().stop();
        // pause then stop runs onActivityStopped, which brings the count back to 0.
        assertFalse(ZenriLioApplication.isInForeground());
    }

    @Test
    public void isConnectedOnlyWhenTheActiveNetworkIsValidated() {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        MethodCall isConnected = new MethodCall("isConnected", null);
        // The host network starts with no validated capability, so the answer is false; once the
        // same active network gains NET_CAPABILITY_VALIDATED, the same call must give true.
        assertEquals(false, dart.invokeFromDart("plugin:oryx:connectivity", isConnected).value);

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                ShadowNetworkCapabilities.newInstance().addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        assertEquals(true, dart.invokeFromDart("plugin:oryx:connectivity", isConnected).value);
    }
}
