/*
 * Plays a bundled raw sound when Flutter asks, and opens Android's settings page for one
 * notification channel. register must run first to store the context both actions use. Both
 * methods reply success at once, without waiting for playback or for the settings screen.
 */
package com.zenrilio.tfssecurity.sound;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;

public class SoundPlayerPlugin implements MethodChannel.MethodCallHandler {

    private static MethodChannel channel;
    private static Context appContext;

    public static void register(FlutterEngine flutterEngine, Context appContext) {
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "plugin:oryx:sound_player");
        SoundPlayerPlugin.appContext = appContext;
        channel.setMethodCallHandler(new SoundPlayerPlugin());
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if (methodCall.method.equals("play")) {
            String soundName = methodCall.argument("soundName");
            playSound(soundName);
            result.success(null);
        } else if (methodCall.method.equals("openAndroidSettingsSounds")) {
            String channelId = methodCall.argument("channelId");
            openChannelSettings(channelId);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    void openChannelSettings(String channelId) {
        // Per-channel settings exist from Android 8. On older versions nothing opens, yet the call
        // still reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, appContext.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }

    /**
     * Maps names the way the notification sounds do, except that "default" plays door_bell instead
     * of the system sound. For example, "alarm.wav" plays raw/alarm and "none" plays nothing.
     */
    void playSound(String soundName) {

        if (soundName.equals("none"))
            return;

        if (soundName.equals("default"))
            soundName = "door_bell";

        soundName = soundName.replace(".mp3", "").replace(".wav","");

        Uri soundUri = Uri.parse("android.resource://" + appContext.getPackageName() + "/raw/" + soundName);
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            // An unknown resource name surfaces as an IOException; the player is released.
            mediaPlayer.setDataSource(appContext.getApplicationContext(), soundUri);
            // prepare blocks until the resource is ready. Each call makes a new player, so sounds
            // started close together play over each other.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Each player frees itself when playback ends, so no reference to it needs to
                    // be kept.
                    mp.release();
                }
            });

            mediaPlayer.start();
        } catch (IOException ex) {
            mediaPlayer.release();
        }
    }
}
