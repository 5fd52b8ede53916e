/*
 * Incoming-call screen. It reads the call details from its intent, creates a CallManager and
 * starts the incoming handshake, then wakes the device, rings and animates "Connecting" until the
 * user acts. Accepting checks RECORD_AUDIO and may request it, then tells the CallManager to
 * accept, which also starts the audio, and starts a once-a-second duration display. Reject, the
 * end button and a remote "disconnected" event all go through endCall, which stops the ringtone
 * and timers and finishes the activity two seconds later. onDestroy releases the wake lock, the
 * call manager, the timers and the ringtone.
 */
package com.zenrilio.tfssecurity.voip;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrilio.tfssecurity.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallActivity extends Activity implements CallEventListener {

    PowerManager.WakeLock    wakeLock;
    TextView    statusText;
    TextView    nameText;
    TextView    timeText;

    ImageButton endButton;
    ImageButton rejectButton;
    ImageButton acceptButton;

    RelativeLayout  onCallLayout;
    RelativeLayout  beforeCallLayout;

    String callUuid;
    String mobileNumber;
    String callerName;
    String ipAddress;
    int port;

    TimerTask connectingTask;
    Timer connectingTimer;

    TimerTask durationTask;
    Timer durationTimer;

    CallManager callManager;

    Ringtone ringtone;
    boolean ringing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_incoming);

        try {
            this.callManager = new CallManager();
            this.callManager.setListener(this);
        }
        catch (Exception ex) {
            this.finish();
        }

        // Closes at once when the audio mode shows a phone call already in progress.
        if (((AudioManager)getSystemService(AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL) {
            this.finish();
            return;
        }

        Intent intent = this.getIntent();

        callUuid = intent.getStringExtra("uuid");
        mobileNumber = intent.getStringExtra("mobileNumber");
        callerName = intent.getStringExtra("name");
        ipAddress = intent.getStringExtra("ipAddress");
        // A missing "port" extra yields 0.
        port = intent.getIntExtra("port", 0);

        try {
            // Binds the socket, starts the receive thread and sends the "connecting" control
            // packet. A failure closes the screen before any wake lock is taken or any view is set
            // up.
            this.callManager.startIncomingCall(callUuid, mobileNumber, callerName, ipAddress, port);
        }
        catch (Exception ex) {
            this.finish();
            return;
        }

        // Taken only after the handshake has started, so the early exits above have no lock to
        // release.
        this.acquireWakeLock();

        this.statusText = this.findViewById(R.id.txtStatus);
        this.nameText = this.findViewById(R.id.txtName);
        this.timeText = this.findViewById(R.id.txtTime);

        this.onCallLayout = this.findViewById(R.id.cntOnCall);
        this.beforeCallLayout = this.findViewById(R.id.cntBeforeCall);

        this.endButton = this.findViewById(R.id.btnEnd);
        this.acceptButton = this.findViewById(R.id.btnAccept);
        this.rejectButton = this.findViewById(R.id.btnReject);

        this.connectingTimer = new Timer();
        // The task runs on the Timer thread, and the text change is posted to the UI thread. dots
        // gains one character per tick and empties on reaching four, so the status cycles through
        // zero to three dots.
        this.connectingTask = new TimerTask() {

            String dots = "";

            @Override
            public void run() {

                IncomingCallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IncomingCallActivity.this.statusText.setText("Connecting" + dots);
                    }
                });

                dots += ".";

                if (dots.length() >= 4) {
                    dots = "";
                }

            }
        };

        this.durationTimer = new Timer();
        // Only scheduled on accept. A TimerTask can be scheduled once only, so the duration
        // display can start just once per activity.
        this.durationTask = new CallTimerTask(this.timeText);

        // The accept and reject controls show until the call is accepted; the on-call layout with
        // the end button replaces them.
        this.onCallLayout.setVisibility(View.INVISIBLE);
        this.beforeCallLayout.setVisibility(View.VISIBLE);

        this.statusText.setText("Connecting...");
        this.nameText.setText(this.callerName);
        this.timeText.setText("00:00");

        this.ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        this.endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IncomingCallActivity.this.onEndClicked();
            }
        });

        this.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IncomingCallActivity.this.rejectCall();
            }
        });

        this.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IncomingCallActivity.this.acceptCall();
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rings from the first start only: a restart (screen off and on) neither schedules the
        // animation again nor rings again after accept.
        if (this.ringing) {
            return;
        }
        this.ringing = true;
        this.ringtone.play();
        // First tick after 500 ms, then every 750 ms.
        this.connectingTimer.scheduleAtFixedRate(this.connectingTask, 500, 750);
    }

    /**
     * Code 198 is the RECORD_AUDIO request made in acceptCall. A denial or an empty result ends
     * the call with a rejection; any other outcome, including another request code, completes the
     * accept as acceptCall does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == 198 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            this.endCall(true);
        }
        else {
            this.onCallLayout.setVisibility(View.VISIBLE);
            this.beforeCallLayout.setVisibility(View.INVISIBLE);

            this.callManager.acceptCall();

            this.statusText.setText("Connected");
            this.durationTimer.scheduleAtFixedRate(this.durationTask, 1000, 1000);
        }

    }

    @Override
    protected void onDestroy() {

        Log.i("Voip", "ondestroy");

        // the wake lock is acquired with a timeout and may already have been released
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        // release closes the UDP socket, which ends the receive loop, and stops the audio engine.
        if (this.callManager != null) {
            this.callManager.release();
        }
        
        if (this.connectingTimer != null) {
            this.connectingTimer.cancel();
        }

        if (this.durationTimer != null) {
            this.durationTimer.cancel();
        }

        if (this.ringtone != null) {
            this.ringtone.stop();
        }

        super.onDestroy();
    }

    /**
     * The end button also sends the rejection control packet, just as the reject button does.
     */
    private void onEndClicked() {
        this.endCall(true);
    }

    private void rejectCall() {
        this.ringtone.stop();
        this.connectingTimer.cancel();
        this.endCall(true);
    }

    private void acceptCall() {
        this.ringtone.stop();
        this.connectingTimer.cancel();

        // When permission is missing, the accept is completed later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 198);
        }
        else {

            this.onCallLayout.setVisibility(View.VISIBLE);
            this.beforeCallLayout.setVisibility(View.INVISIBLE);

            // Sends control code 1 with "accepted" and starts recording and playback.
            this.callManager.acceptCall();

            this.statusText.setText("Connected");
            this.durationTimer.scheduleAtFixedRate(this.durationTask, 1000, 1000);
        }

    }

    /**
     * reject true sends control code -1 with "rejected"; false is used when the server has already
     * ended the call. The actual release happens in onDestroy after the finish posted here.
     */
    private void endCall(boolean reject) {

        this.ringtone.stop();

        if (this.connectingTimer != null) {
            this.connectingTimer.cancel();
        }

        if (this.durationTimer != null) {
            this.durationTimer.cancel();
        }

        if (reject) {
            this.callManager.rejectCall();
        }

        this.statusText.setText("Disconnecting...");

        // Both posts run on the main thread: "Disconnected" after 1 s and finish after 2 s.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IncomingCallActivity.this.statusText.setText("Disconnected");
            }
        }, 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IncomingCallActivity.this.finish();
            }
        }, 2000);
    }

    private void acquireWakeLock() {

        PowerManager powerManager = (PowerManager)this.getSystemService(POWER_SERVICE);

        this.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "callapp:IncomingCall");
        // The lock expires on its own after 300000 ms, which is five minutes.
        this.wakeLock.acquire(300000);

        // On API 27 and above the activity methods are used; older versions set the window flags,
        // which also dismiss the keyguard and keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.setShowWhenLocked(true);
            this.setTurnScreenOn(true);
        }
        else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


    }

    /**
     * CallManager calls this from its UDP receive thread, so endCall is posted to the UI thread.
     * The == test matches the string literal that CallManager passes.
     */
    @Override
    public void onCallEvent(String eventName, HashMap<String, Object> data) {
        if (eventName == "disconnected") {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IncomingCallActivity.this.endCall(false);
                }
            });
        }
    }

    /**
     * Each run shows the current count and then adds a second, so the first run, 1 s after accept,
     * shows 00:00 and the display runs one second behind the elapsed time.
     */
    public class CallTimerTask extends TimerTask {

        TextView timeText;

        int minutes;
        int seconds;

        public CallTimerTask(TextView timeText) {
            this.timeText = timeText;
        }

        @Override
        public void run() {

            // After 00:59 is shown, seconds becomes 60; the next run rolls it to 0, adds a minute
            // and shows 01:00.
            if (this.seconds == 60) {
                this.seconds = 0;
                ++this.minutes;
            }

            String strMinutes = Integer.toString(this.minutes);
            String strSeconds = Integer.toString(this.seconds);

            // Pads to two digits; from 100 minutes on, the minutes field shows three digits.
            if (strMinutes.length() == 1) {
                strMinutes = "0" + strMinutes;
            }

            if (strSeconds.length() == 1) {
                strSeconds = "0" + strSeconds;
            }

            final String time = strMinutes + ":" + strSeconds;

            IncomingCallActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CallTimerTask.this.timeText.setText(time);
                }
            });

            ++this.seconds;

        }
    }
}
