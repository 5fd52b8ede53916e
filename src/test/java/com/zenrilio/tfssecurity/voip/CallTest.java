package com.zenrilio.tfssecurity.voip;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrilio.tfssecurity.Await;
import com.zenrilio.tfssecurity.MainActivity;
import com.zenrilio.tfssecurity.R;
import com.zenrilio.tfssecurity.firebase.VoipFirebaseMessagingService;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.VoipServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private static final String CHANNEL = "plugin:oryx:voip_push_notification";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<IncomingCallActivity>> screens = new ArrayList<>();
    private VoipServer server;

    @Before
    public void startHost() throws Exception {
        server = new VoipServer(app.getString(R.string.server_host), 3478);
        // The phone plays sounds and its ringer is on; its microphone gives frames of samples 0x0101,
        // 0x0102, ... at the pace that 8 kHz fills them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (0x0101 + i);
                }
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    @After
    public void stopHost() {
        for (ActivityController<IncomingCallActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        server.close();
    }

    @Test
    public void incomingCallPushOpensTheCallScreenWhenItsAlarmFires() {
        Map<String, String> data = new HashMap<>();
        data.put("f", "5");
        data.put("uuid", "call000001");
        data.put("number", "100");
        data.put("name", "Gate");
        data.put("ipAddress", "127.0.0.1");
        data.put("port", "3478");
        long now = System.currentTimeMillis();
        Robolectric.setupService(VoipFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= now + 1000 && alarm.getTriggerAtMs() < now + 2000);
        alarms.fireAlarm(alarm);
        shadowOf(app.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("call000001", opened.getStringExtra("uuid"));
        assertEquals("100", opened.getStringExtra("mobileNumber"));
        assertEquals("Gate", opened.getStringExtra("name"));
        assertEquals("127.0.0.1", opened.getStringExtra("ipAddress"));
        assertEquals(3478, opened.getIntExtra("port", 0));
    }

    @Test
    public void acceptedCallShowsTheTimerUntilEnd() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        IncomingCallActivity screen = callScreen("call000002");
        assertEquals("Gate", screen.nameText.getText().toString());
        assertTrue(screen.statusText.getText().toString().startsWith("Connecting"));
        Await.until(() -> server.controls.contains("call000002 3478 connecting"));
        assertTrue(screen.ringtone.isPlaying());
        // The screen turns off and on while it rings, and again during the call.
        screens.get(0).pause().stop().restart().resume();
        assertTrue(screen.ringtone.isPlaying());

        screen.acceptButton.performClick();
        Await.until(() -> server.controls.contains("call000002 1 accepted"));
        assertEquals(View.VISIBLE, screen.onCallLayout.getVisibility());
        assertEquals(View.INVISIBLE, screen.beforeCallLayout.getVisibility());
        assertEquals("Connected", screen.statusText.getText().toString());
        Await.until(() -> screen.timeText.getText().toString().equals("00:01"));
        screens.get(0).pause().stop().restart().resume();
        assertFalse(screen.ringtone.isPlaying());

        screen.endButton.performClick();
        assertEquals("Disconnecting...", screen.statusText.getText().toString());
        Await.until(() -> server.controls.contains("call000002 -1 rejected"));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Disconnected", screen.statusText.getText().toString());
        assertFalse(screen.isFinishing());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedMicrophoneRejectedCallAndServerEndCloseTheScreen() throws Exception {
        IncomingCallActivity refused = callScreen("call000003");
        refused.acceptButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Await.until(() -> server.controls.contains("call000003 -1 rejected"));
        Await.until(refused::isFinishing);

        IncomingCallActivity rejected = callScreen("call000004");
        rejected.rejectButton.performClick();
        Await.until(() -> server.controls.contains("call000004 -1 rejected"));
        Await.until(rejected::isFinishing);

        IncomingCallActivity ended = callScreen("call000005");
        Await.until(() -> server.controls.contains("call000005 3478 connecting"));
        server.endCall("call000005");
        Await.until(ended::isFinishing);
        assertTrue(server.controls.stream().noneMatch(control -> control.startsWith("call000005 -1")));
    }

    @Test
    public void callTimerShowsMinutesAndSeconds() {
        IncomingCallActivity screen = callScreen("call000006");
        IncomingCallActivity.CallTimerTask timer = screen.new CallTimerTask(screen.timeText);
        for (int second = 0; second < 60; second++) {
            timer.run();
        }
        shadowOf(app.getMainLooper()).idle();
        assertEquals("00:59", screen.timeText.getText().toString());
        timer.run();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("01:00", screen.timeText.getText().toString());
    }

    @Test
    public void outgoingCallConnectsAndEnds() throws Exception {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        Map<String, String> arguments = new HashMap<>();
        arguments.put("handle", "200");
        arguments.put("name", "Office");

        Map<?, ?> call = (Map<?, ?>) dart.invokeFromDart(CHANNEL, new MethodCall("startVoipCall", arguments)).value;
        String uuid = (String) call.get("uuid");
        assertEquals(10, uuid.length());
        assertEquals("200", call.get("mobileNumber"));
        assertEquals("", call.get("ipAddress"));
        assertEquals(0, call.get("port"));
        Await.until(() -> dart.callsToDart.size() == 2);
        assertEquals("connecting", dart.callsToDart.get(0).argument("status"));
        assertEquals("connected", dart.callsToDart.get(1).argument("status"));
        assertTrue(server.controls.contains(uuid + " 0 connect"));

        server.endCall(uuid);
        Await.until(() -> dart.callsToDart.size() == 3);
        assertEquals("disconnected", dart.callsToDart.get(2).argument("status"));

        assertEquals(true, dart.invokeFromDart(CHANNEL, new MethodCall("endVoipCall", null)).value);
        Await.until(() -> server.controls.contains(uuid + " -1 rejected"));
    }

    @Test
    public void callAudioGoesToTheServerAndItsEchoIsPlayed() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.write(audio, 0, audio.length));
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        Map<String, String> arguments = new HashMap<>();
        arguments.put("handle", "200");
        arguments.put("name", "Office");
        dart.invokeFromDart(CHANNEL, new MethodCall("startVoipCall", arguments));

        Await.until(() -> played.size() >= 186);
        assertTrue(server.audioPackets.get() > 10);
        ByteBuffer frame = ByteBuffer.wrap(Arrays.copyOf(played.toByteArray(), 186)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 93; i++) {
            assertEquals(0x0101 + i, frame.getShort());
        }
        dart.invokeFromDart(CHANNEL, new MethodCall("endVoipCall", null));
    }

    @Test
    public void jitterBufferPlaysOnlyOnceMoreThanTenFramesAreQueued() throws Exception {
        List<byte[]> played = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.add(audio));
        AudioEngine engine = new AudioEngine(frame -> { });
        engine.start();
        for (int i = 0; i < 10; i++) {
            engine.onAudioReceived(new byte[]{(byte) i, 0});
        }
        Thread.sleep(300);
        assertTrue(played.isEmpty());

        for (int i = 10; i < 20; i++) {
            engine.onAudioReceived(new byte[]{(byte) i, 0});
        }
        Await.until(() -> !played.isEmpty());
        engine.stop();
        assertArrayEquals(new byte[]{0, 0}, played.get(0));
        Await.until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().startsWith(AudioEngine.class.getName() + "$")));
    }

    @Test
    public void packetsFromAnotherAddressShortOnesAndEarlyAudioAreIgnored() throws Exception {
        List<String> events = new ArrayList<>();
        CallManager manager = new CallManager();
        manager.setListener((status, data) -> events.add(status));
        byte[] end = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN)
                .put("call000007".getBytes()).putInt(-1).put("end".getBytes()).put("\r\n\u000b\n".getBytes()).array();
        byte[] audio = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .put("call000007".getBytes()).putInt(2).put(new byte[2]).put("\r\n\u000b\n".getBytes()).array();
        InetAddress host = InetAddress.getByName(app.getString(R.string.server_host));

        manager.onPacket(end, end.length, InetAddress.getByName("127.0.0.2"));
        manager.onPacket(end, 5, host);
        manager.onPacket(audio, audio.length, host);
        assertTrue(events.isEmpty());
        manager.onPacket(end, end.length, host);
        assertEquals(Arrays.asList("disconnected"), events);
    }

    private IncomingCallActivity callScreen(String uuid) {
        Intent intent = new Intent(app, IncomingCallActivity.class)
                .putExtra("type", "incoming")
                .putExtra("uuid", uuid)
                .putExtra("mobileNumber", "100")
                .putExtra("name", "Gate")
                .putExtra("ipAddress", "127.0.0.1")
                .putExtra("port", 3478);
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }
}
