package com.zenrilio.tfssecurity;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrilio.tfssecurity.firebase.VoipFirebaseMessagingService;
import com.zenrilio.tfssecurity.voip.IncomingCallActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import server.ApiServer;
import server.VoipServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. Robolectric, as the Android host, starts the app as Android does (the manifest's
 * Application, then MainActivity) with the backend and VoIP server stand-ins running, then plays
 * each command given, commands parted by " ; ":
 * <pre>
 *   CHANNEL METHOD key=value...   the Dart side calls METHOD on CHANNEL
 *   push key=value...             FCM hands this data message to VoipFirebaseMessagingService
 *   token TOKEN                   FCM hands a new token to VoipFirebaseMessagingService
 *   tap key=value...              the user taps a notification with this payload while the app runs
 *   background | foreground       the user leaves the app or comes back to it
 *   screenoff | screenon          the phone's screen turns off or on while the call screen shows
 *   accept | reject | end         the user presses that button on the call screen
 *   allow | deny                  the user answers the call screen's microphone permission request
 *   hangup [UUID]                 the VoIP server ends that call (the call screen's by default)
 * </pre>
 * A first command "open key=value..." starts MainActivity from a tapped notification instead. After
 * each command it prints the reply, the calls sent to Dart, the notifications and sounds, and the
 * call screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private ActivityController<IncomingCallActivity> callScreen;
    private int dartCalls;
    private final Set<Notification> shown = new HashSet<>();

    public static void main(String[] args) {
        // Each argument becomes one line, so ";" must be an argument of its own to split commands.
        // A test method takes no arguments, so the words reach the test run by JUnitCore through
        // this property.
        System.setProperty("launcher.commands", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Traces are printed first, and any failed test gives exit code 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        List<List<String>> commands = new ArrayList<>();
        // Always starts with one command, so words before the first ";" have a list. A command
        // left empty by ";" ";" is skipped later, and empty words from a missing property are
        // dropped here.
        commands.add(new ArrayList<>());
        for (String word : System.getProperty("launcher.commands", "").split("\n")) {
            if (word.equals(";")) {
                commands.add(new ArrayList<>());
            } else if (!word.isEmpty()) {
                commands.get(commands.size() - 1).add(word);
            }
        }

        Application app = RuntimeEnvironment.getApplication();
        ApiServer api = new ApiServer(app.getString(R.string.api_base_url));
        VoipServer voip = new VoipServer(app.getString(R.string.server_host), 3478);
        // The host's microphone gives a frame of silence as fast as 8 kHz fills it; its media player
        // plays every source it is given and its ringer is on; alarms fire when their time comes;
        // its network is online; it has a device id.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // At 8 kHz, 8 samples take a millisecond: a 160-sample read takes 20 ms. An
                    // interrupted read returns 0 samples.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        // Every source gets media info, so preparing any sound the app picks does not fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Printed from its own thread after 300 ms, so creating the player is not held up and the
        // state shown is the one the app left it in.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> new Thread(() -> {
            sleep(300);
            System.out.println("sound: " + shadow.getSourceUri() + " " + shadow.getState());
        }).start());
        // A new random device id on each run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Without VALIDATED on the active network, the app's isConnected answers false.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                ShadowNetworkCapabilities.newInstance().addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));

        Intent launch = new Intent(app, MainActivity.class);
        // Only the first command may be "open". It changes the launch intent before MainActivity
        // is built.
        if (!commands.get(0).isEmpty() && commands.get(0).get(0).equals("open")) {
            List<String> open = commands.remove(0);
            launch.putExtra("NOTIFICATION", bundle(open.subList(1, open.size())));
        }
        // setup runs create, start and resume, so the app counts as in the foreground from here
        // on.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        DartExecutor dart = main.get().getFlutterEngine().getDartExecutor();
        System.out.println("started " + app.getClass().getSimpleName() + " and MainActivity");

        for (List<String> command : commands) {
            if (command.isEmpty()) {
                continue;
            }
            System.out.println("> " + String.join(" ", command));
            List<String> rest = command.subList(1, command.size());
            switch (command.get(0)) {
                case "push":
                    // Each push and token gets a newly set up service instance.
                    Robolectric.setupService(VoipFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(arguments(rest)));
                    break;
                case "token":
                    Robolectric.setupService(VoipFirebaseMessagingService.class).onNewToken(rest.get(0));
                    break;
                case "tap":
                    // newIntent hands the tap to the running MainActivity instead of building
                    // another.
                    main.newIntent(new Intent(app, MainActivity.class).putExtra("NOTIFICATION", bundle(rest)));
                    break;
                case "background":
                    main.pause().stop();
                    break;
                case "foreground":
                    main.restart().resume();
                    break;
                case "screenoff":
                    // screenoff, screenon, accept, reject, end, allow, deny and hangup without a
                    // UUID need a call screen opened during an earlier command's settle.
                    callScreen.pause().stop();
                    break;
                case "screenon":
                    callScreen.restart().resume();
                    break;
                case "accept":
                    callScreen.get().findViewById(R.id.btnAccept).performClick();
                    break;
                case "reject":
                    callScreen.get().findViewById(R.id.btnReject).performClick();
                    break;
                case "end":
                    callScreen.get().findViewById(R.id.btnEnd).performClick();
                    break;
                case "allow":
                case "deny":
                    // Answers the most recent permission request. Allow grants the permission
                    // before delivering the result, so a later permission check agrees with the
                    // answer.
                    ShadowActivity.PermissionsRequest request = shadowOf(callScreen.get()).getLastRequestedPermission();
                    int answer = command.get(0).equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    if (answer == PackageManager.PERMISSION_GRANTED) {
                        shadowOf(app).grantPermissions(request.requestedPermissions);
                    }
                    callScreen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
                    break;
                case "hangup":
                    voip.endCall(rest.isEmpty() ? callScreen.getIntent().getStringExtra("uuid") : rest.get(0));
                    break;
                default:
                    // Any other first word is the channel. "call CHANNEL METHOD ..." reaches a
                    // channel whose name matches a command word. At least a channel and a method
                    // are needed.
                    List<String> call = command.get(0).equals("call") ? rest : command;
                    DartExecutor.Reply reply = dart.invokeFromDart(call.get(0), new MethodCall(call.get(1), arguments(call.subList(2, call.size()))));
                    System.out.println("reply: " + reply);
            }
            // Runs after every command, not after startup.
            settle(app, dart);
        }
        System.out.println("backend: devices " + api.devices + ", delivered " + api.delivered + "; voip server: audio packets " + voip.audioPackets);
        main.pause().stop().destroy();
        api.stop();
        voip.close();
    }

    /**
     * Lets the app's threads and main looper run for two and a half seconds, then prints what came
     * of it.
     */
    private void settle(Application app, DartExecutor dart) {
        // 25 rounds of 100 ms: 2.5 s of main-looper time, with as much real time for the app's own
        // threads.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(100);
        }
        // dartCalls keeps its place across commands, so each call to Dart is printed once.
        for (; dartCalls < dart.callsToDart.size(); dartCalls++) {
            System.out.println("to Dart: " + dart.callsToDart.get(dartCalls));
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // The set holds Notification objects, so a notification is printed again only when a
            // new object is posted for it.
            if (!shown.add(notification)) {
                continue;
            }
            System.out.println("notification " + posted.getId() + " on " + notification.getChannelId()
                    + " (sound " + manager.getNotificationChannel(notification.getChannelId()).getSound() + "): "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Fires alarms whose trigger time has passed. Idling after each one lets the main
            // looper run the work it started.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        Intent started;
        // Drains every activity start. An IncomingCallActivity start is built and set up here and
        // replaces any earlier call screen.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + (started.getComponent() == null ? started.getAction() : started.getComponent().getShortClassName()) + " " + started.getExtras());
            if (started.getComponent() != null && started.getComponent().getClassName().equals(IncomingCallActivity.class.getName())) {
                callScreen = Robolectric.buildActivity(IncomingCallActivity.class, started).setup();
            }
        }
        if (callScreen != null) {
            IncomingCallActivity screen = callScreen.get();
            System.out.println("call screen: " + text(screen, R.id.txtName) + " | " + text(screen, R.id.txtStatus) + " | "
                    + text(screen, R.id.txtTime) + (screen.isFinishing() ? " (closed)" : ""));
        }
    }

    private static String text(IncomingCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Map<String, String> arguments(List<String> words) {
        Map<String, String> arguments = new HashMap<>();
        for (String word : words) {
            // The limit 2 keeps later "=" in the value. A word without "=" maps to "". On a
            // repeated key the last one wins.
            String[] pair = word.split("=", 2);
            arguments.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return arguments;
    }

    private static Bundle bundle(List<String> words) {
        Bundle bundle = new Bundle();
        // Every value is put as a string.
        arguments(words).forEach(bundle::putString);
        return bundle;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost.
            Thread.currentThread().interrupt();
        }
    }
}
