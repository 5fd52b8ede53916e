/*
 * Robolectric tests of the push path: registering for a token over the voip_push_notification
 * channel, handing data messages and new tokens to VoipFirebaseMessagingService, and checking what
 * reaches Dart, the ApiServer backend and the NotificationManager. Each test starts its own
 * ApiServer at the app's api_base_url and stops it afterwards. The tests expect a message to go to
 * Dart while MainActivity is started, and to a notification otherwise. Waits on other threads go
 * through Await.until, which also runs the main looper.
 */
package com.zenrilio.tfssecurity.firebase;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrilio.tfssecurity.Await;
import com.zenrilio.tfssecurity.MainActivity;
import com.zenrilio.tfssecurity.R;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String CHANNEL = "plugin:oryx:voip_push_notification";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated for each test by startBackend; its devices map and delivered collection record
     * what the app sent.
     */
    private ApiServer api;

    @Before
    public void startBackend() throws Exception {
        api = new ApiServer(app.getString(R.string.api_base_url));
    }

    @After
    public void stopBackend() {
        api.stop();
    }

    @Test
    public void registerSendsTheTokenThenTheColdStartPayloadOnce() throws Exception {
        // The activity starts as if from a tapped notification carrying b=9, the cold-start
        // payload.
        Intent tapped = new Intent(app, MainActivity.class).putExtra("NOTIFICATION", bundle("b", "9"));
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class, tapped).setup().get().getFlutterEngine().getDartExecutor();

        assertEquals("success", dart.invokeFromDart(CHANNEL, new MethodCall("register", null)).kind);
        // Two calls are expected: onSuccess with a non-empty token, then onMessage with the launch
        // payload's keys plus isStartup, all as strings.
        Await.until(() -> dart.callsToDart.size() == 2);
        assertEquals("onSuccess", dart.callsToDart.get(0).method);
        assertFalse(((String) dart.callsToDart.get(0).arguments).isEmpty());
        assertEquals("onMessage", dart.callsToDart.get(1).method);
        assertEquals("true", dart.callsToDart.get(1).argument("isStartup"));
        assertEquals("9", dart.callsToDart.get(1).argument("b"));

        // A second register must add just one call. The sleep and idle give any late second
        // onMessage time to arrive, so a count of 3 shows the cold-start payload goes out once.
        dart.invokeFromDart(CHANNEL, new MethodCall("register", null));
        Await.until(() -> dart.callsToDart.size() == 3);
        Thread.sleep(200);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(3, dart.callsToDart.size());
    }

    @Test
    public void registerFailureSendsTheMessage() throws Exception {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Makes the next token request fail with this exception; the setting is static, so the
        // finally block clears it before any other test runs.
        FirebaseInstanceId.setFailure(new Exception("SERVICE_NOT_AVAILABLE"));
        try {
            dart.invokeFromDart(CHANNEL, new MethodCall("register", null));
            Await.until(() -> dart.callsToDart.size() == 1);
        } finally {
            FirebaseInstanceId.setFailure(null);
        }
        // The failure reaches Dart as onFailure, carrying the exception's message.
        assertEquals("onFailure SERVICE_NOT_AVAILABLE", dart.callsToDart.get(0).toString());
    }

    @Test
    public void tapWhileRunningSendsTheMessageAtOnce() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.newIntent(new Intent(app, MainActivity.class).putExtra("NOTIFICATION", bundle("b", "12")));
        // newIntent delivers the tap to the running activity; idling the main looper runs anything
        // the handler posted.
        shadowOf(app.getMainLooper()).idle();

        MethodCall sent = main.get().getFlutterEngine().getDartExecutor().callsToDart.get(0);
        assertEquals("onMessage", sent.method);
        // isStartup is false here, unlike the cold start, because the activity was already
        // running.
        assertEquals("false", sent.argument("isStartup"));
        assertEquals("12", sent.argument("b"));
    }

    @Test
    public void newTokenReachesTheBackend() throws Exception {
        // A fixed ANDROID_ID, so the test knows the key the backend files the device under.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        Robolectric.setupService(VoipFirebaseMessagingService.class).onNewToken("token-1");

        Await.until(() -> api.devices.containsKey("a1b2c3d4e5f60708"));
        JSONObject device = api.devices.get("a1b2c3d4e5f60708");
        assertEquals("token-1", device.getString("PushID"));
        assertEquals("com.zenrilio.tfssecurity", device.getString("Make"));
    }

    @Test
    public void messageInTheForegroundIsDeliveredAndGoesToDartWithTheSavedSound() throws Exception {
        // Saved before the activity starts; the test expects f=0 with sound default to pick up the
        // flutter.Message choice.
        saveSound("flutter.Message", "chime.mp3");
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();

        // While the activity is started, the message must be acknowledged to the backend by its b
        // value, go to Dart, and post no notification.
        receive("f", "0", "b", "42", "title", "Site", "subtitle", "Info", "message", "Hello", "sound", "default");

        Await.until(() -> api.delivered.contains("42") && dart.callsToDart.size() == 1);
        assertEquals("onMessage", dart.callsToDart.get(0).method);
        assertEquals("chime.mp3", dart.callsToDart.get(0).argument("sound"));
        assertEquals("Hello", dart.callsToDart.get(0).argument("message"));
        assertEquals(0, manager().getActiveNotifications().length);
    }

    @Test
    public void savedSoundFollowsTheMessageType() throws Exception {
        saveSound("flutter.Alarm", "siren.wav");
        saveSound("flutter.Message", "chime.mp3");
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();

        // f=1 takes the flutter.Alarm choice and f=2 the flutter.Message one, each in place of
        // default.
        receive("f", "1", "b", "1", "sound", "default");
        receive("f", "2", "b", "2", "sound", "default");

        Await.until(() -> dart.callsToDart.size() == 2 && api.delivered.size() == 2);
        assertEquals("siren.wav", dart.callsToDart.get(0).argument("sound"));
        assertEquals("chime.mp3", dart.callsToDart.get(1).argument("sound"));
    }

    @Test
    public void messageInTheBackgroundIsPostedOnItsTypesChannel() throws Exception {
        // Stopping the only activity brings the started count to 0, so the message is posted as a
        // notification rather than sent to Dart.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();

        receive("f", "1", "b", "31", "title", "Alarm", "subtitle", "Zone 2", "message", "Armed", "sound", "none");

        Await.until(() -> api.delivered.contains("31"));
        // With no d field, the notification id is b, here 31.
        Notification notification = notification(31);
        assertEquals("AlarmActivationMessage", notification.getChannelId());
        // The title joins title and subtitle with " - ".
        assertEquals("Alarm - Zone 2", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Armed", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sound none leaves the type's channel without a sound.
        assertNull(manager().getNotificationChannel("AlarmActivationMessage").getSound());
        // Tapping reopens MainActivity with the payload under NOTIFICATION; dismissing sends the
        // same payload with DISMISSED set to true.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("31", tap.getBundleExtra("NOTIFICATION").getString("b"));
        Intent dismiss = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals("31", dismiss.getBundleExtra("NOTIFICATION").getString("b"));
        assertTrue(dismiss.getBooleanExtra("DISMISSED", false));

        // d=gcm:31 makes this message replace notification 31 rather than post 32, so one
        // notification stays, with the new text.
        receive("f", "1", "b", "32", "d", "gcm:31", "title", "Alarm", "subtitle", "FEEDBACK", "message", "Seen", "sound", "none");
        Await.until(() -> api.delivered.contains("32"));
        assertEquals(1, manager().getActiveNotifications().length);
        assertEquals("Seen", notification(31).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unknownTypeFallsBackToAllMessagesAndSoundsMapToUris() throws Exception {
        // Here d=gcm:77 gives the id 77 though b is 5; f=9 is no known type, so the channel is
        // ALL_MESSAGES.
        receive("f", "9", "b", "5", "d", "gcm:77", "subtitle", "Other", "sound", "door_bell.wav");
        receive("f", "0", "b", "6", "subtitle", "Info", "sound", "default");
        Await.until(() -> api.delivered.size() == 2);

        NotificationManager manager = manager();
        assertEquals("ALL_MESSAGES", notification(77).getChannelId());
        assertEquals("InfoMessage", notification(6).getChannelId());
        // A file sound maps to the raw resource of that name without its extension, and default
        // maps to the system notification sound.
        assertEquals("android.resource://com.zenrilio.tfssecurity/raw/door_bell",
                String.valueOf(manager.getNotificationChannel("ALL_MESSAGES").getSound()));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, manager.getNotificationChannel("InfoMessage").getSound());
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its last value. Each call sets up a new service instance.
     */
    private void receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(VoipFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager manager() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Searches the active notifications by id and fails the test if none matches.
     */
    private Notification notification(int id) {
        for (StatusBarNotification posted : manager().getActiveNotifications()) {
            if (posted.getId() == id) {
                return posted.getNotification();
            }
        }
        throw new AssertionError("no notification " + id);
    }

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * Saves a sound choice as Flutter's shared_preferences keeps a list: its list prefix, then the
     * Base64 of the serialized list (display name, file).
     */
    private void saveSound(String key, String file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The file is the second list element; Chosen only fills the display name slot.
            out.writeObject(new ArrayList<>(Arrays.asList("Chosen", file)));
        }
        // commit writes before it returns, so the service finds the choice when the next message
        // arrives.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT))
                .commit();
    }
}
