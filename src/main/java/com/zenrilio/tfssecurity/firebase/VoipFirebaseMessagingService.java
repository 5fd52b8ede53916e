/*
 * Receives Firebase data messages and uses the numeric type in key f to decide how each is shown.
 * Type 5 schedules an incoming-call broadcast. Other types take a sound from the Flutter-saved
 * preferences and report delivery to the server. They then go either to Flutter through
 * VoipPushPlugin while the app is in the foreground, or to a system notification whose tap reopens
 * MainActivity with the payload. Token refreshes are posted to the server with the device id. The
 * static channel table is filled by the constructor and read when notifications are built.
 */
package com.zenrilio.tfssecurity.firebase;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrilio.tfssecurity.MainActivity;
import com.zenrilio.tfssecurity.ZenriLioApplication;
import com.zenrilio.tfssecurity.voip.IncomingCallReceiver;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class VoipFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Maps message type to notification channel for keys 0 to 5. Every construction of the service
     * puts the same entries again, so repeats change nothing.
     */
    private static final HashMap<Integer, ChannelInfo> channels = new HashMap<>();

    public VoipFirebaseMessagingService() {
        channels.put(0, new ChannelInfo("InfoMessage", "Information Messages", "Information messages"));
        channels.put(1, new ChannelInfo("AlarmActivationMessage", "Alarm Activation Messages", "Alarm panel activation messages"));
        channels.put(2, new ChannelInfo("AlarmInfoMessages", "Alarm Info Messages", "Alarm panel info messages"));
        channels.put(3, new ChannelInfo("ProfileUpdates", "Site Updates", "Site update messages"));
        channels.put(4, new ChannelInfo("AlarmTest", "Alarm Test Messages", "Alarm test messages"));
        channels.put(5, new ChannelInfo("VoipCall", "Voip Calls", "Incoming voip calls"));
    }

    /**
     * Reads the app's label from the package manager; showNotification uses it as the notification
     * tag.
     */
    private static String getAppName(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Id, visible name and description for one Android notification channel. The id is also what
     * the notification builder is given.
     */
    private class ChannelInfo {
        private String id;
        private String name;
        private String description;

        public ChannelInfo(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Posts the token to the device/updatepushid endpoint on a new thread, since network I/O is
     * not allowed on the main thread. Only UDID, PushID and Make carry values; the other fields
     * are sent as zero or empty strings. Failures are only printed, and there is no retry.
     */
    private void updatePushId(String appId, String deviceId, String pushId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String httpUrl = ((ZenriLioApplication) getApplication()).getApiBaseUrl() + "device/updatepushid" ;
                    URL url = new URL(httpUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    JSONObject rootJson = new JSONObject();
                    rootJson.put("ID", 0);
                    rootJson.put("UserID", 0);
                    rootJson.put("UDID", deviceId);
                    rootJson.put("OSVersion", "");
                    rootJson.put("Platform", 0);
                    rootJson.put("PushID", pushId);
                    rootJson.put("PushStatusID", 0);
                    rootJson.put("Make", appId);
                    rootJson.put("Model", "");
                    rootJson.put("ApplicationVersion", "");
                    rootJson.put("BuildVersion", 0);
                    rootJson.put("DeviceError", "");
                    rootJson.put("AppID", 0);

                    Log.i("JSON", "updatepushid request prepared");
                    DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                    os.writeBytes(rootJson.toString());

                    os.flush();
                    os.close();

                    // Reading the response code waits for the server's answer; the status and
                    // message are only logged.
                    Log.i("STATUS", String.valueOf(connection.getResponseCode()));
                    Log.i("MSG", connection.getResponseMessage());
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Instead of raising a notification, sets an exact wake-up alarm about one second ahead that
     * broadcasts the caller's details to IncomingCallReceiver. The port must be a numeric string,
     * or parseInt throws.
     */
    private void showIncomingCall(Map<String, String> payload)
    {
        Intent triggerIntent = new Intent(this, IncomingCallReceiver.class);
        triggerIntent.putExtra("type", "incoming");
        triggerIntent.putExtra("uuid", payload.get("uuid"));
        triggerIntent.putExtra("mobileNumber", payload.get("number"));
        triggerIntent.putExtra("name", payload.get("name"));
        triggerIntent.putExtra("ipAddress", payload.get("ipAddress"));
        triggerIntent.putExtra("port", Integer.parseInt(payload.get("port")));
        triggerIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The fixed request code 1234 makes every call reuse one PendingIntent.
        // FLAG_UPDATE_CURRENT then swaps in the newest extras, and a second call within that
        // second replaces the pending alarm instead of adding another.
        PendingIntent pendingTrigger = PendingIntent.getBroadcast(this, 1234, triggerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingTrigger);

        Log.i("Voip", "handleVoipNotification");
    }

    /**
     * Builds a high-priority notification for one message. The id is key d without its first four
     * characters when d is present and not blank, otherwise the message id. It must parse as an
     * int: for example, d of "abcd42" gives id 42.
     */
    private void showNotification(Map<String, String> payload, int type, String messageId)
    {
        String title = payload.get("title") + " - " + payload.get("subtitle");
        String text = payload.get("message");
        String sound = payload.get("sound");

        // Creating bundle to pass data into intent extras
        Bundle bundle = new Bundle();
        // Every payload entry is copied, so Flutter receives the whole message when the
        // notification is tapped.
        for (Map.Entry<String, String> entry : payload.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        // Creating intent to open activity with extras
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("NOTIFICATION", bundle);
        // A random request code gives each notification its own PendingIntent. A shared one would
        // let FLAG_UPDATE_CURRENT overwrite the extras of older notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Creating dismiss intent for when notification is cleared
        Intent dismissIntent = new Intent(intent);
        // Clearing the notification also launches MainActivity, with the same payload plus
        // DISMISSED set to true.
        dismissIntent.putExtra("DISMISSED", true);
        PendingIntent dismissPendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Setting up notification channels
        ChannelInfo info = channels.get(type);
        // A type with no table entry falls back to a catch-all channel.
        if (info == null)
            info = new ChannelInfo("ALL_MESSAGES", "All Messages", "All incoming notifications");

        Uri soundUri = buildSoundUri(sound);
        // From Android 8 the channel decides the sound; the builder's setSound below matters only
        // on older versions.
        createChannel(info, soundUri);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, info.id)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(getApplicationInfo().icon)
                .setDeleteIntent(dismissPendingIntent);

        notificationBuilder.setSound(soundUri);
        notificationBuilder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String id = messageId;
        if (payload.containsKey("d")) {
            String gcmId = payload.get("d");
            if (gcmId != null && gcmId.trim().length() > 0)
            {
                id = gcmId.substring(4);
            }
        }

        if(payload.get("subtitle").equals("FEEDBACK")){
            notificationManager.cancel(Integer.parseInt(id));
        }
        // Posting again with the same tag and id replaces the earlier notification instead of
        // adding a second one.
        notificationManager.notify(getAppName(this), Integer.parseInt(id), notificationBuilder.build());
    }

    /**
     * Looks up the user's chosen sound for a type: type 1 reads the alarm key and every other type
     * the message key, from the file written by Flutter's shared_preferences plugin. The stored
     * string is a 40-character prefix followed by a Base64 Java-serialized list, and element 1 of
     * that list is the file name. Returns an empty string when nothing is stored or the list
     * cannot be read.
     */
    private String getSoundPreference(int type)
    {
        String pref = type == 1 ? "flutter.Alarm" : "flutter.Message";
        Context appContext = getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String sound = preferences.getString(pref, "");
        if (sound.isEmpty()==false) {
            if (sound.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"))
                sound = sound.substring(40);

            String fileName = "";
            try {
                List<String> listData = deserializeList(sound);
                fileName = listData.get(1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return fileName;
        }

        return "";
    }

    /**
     * Decodes the Base64 text and reads one serialized object, cast to a list of strings. A
     * ClassNotFoundException is rethrown as IOException so callers handle one type, and the stream
     * is closed on every path.
     */
    private List<String> deserializeList(String str) throws IOException {

        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(
                    new ByteArrayInputStream(
                            Base64.decode(str, Base64.DEFAULT)));
            return (List<String>) objectInputStream.readObject();

        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {

            if(objectInputStream != null){
                objectInputStream.close();
            }
        }
    }

    private Uri buildSoundUri(String sound)
    {
        if (sound.equals("none"))
            return null;

        if (sound.equals("default"))
            return Settings.System.DEFAULT_NOTIFICATION_URI;

        String soundName = sound.replace(".mp3", "").replace(".wav","");
        return Uri.parse("android.resource://" + getPackageName() + "/raw/" + soundName);
    }

    /**
     * Reports arrival with a GET to message/delivered on a new thread. getResponseCode is what
     * sends the request, and the reply is ignored.
     */
    private void markDelivered(String messageId)
    {
        String url = ((ZenriLioApplication) getApplication()).getApiBaseUrl() + "message/delivered?id=" + messageId;
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL urlObject = new URL(url);
                    connection = (HttpURLConnection) urlObject.openConnection();
                    connection.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    connection.disconnect();
                }
            }
        }.start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("Voip", "onMessageReceived");

        Map<String, String> payload = remoteMessage.getData();

        // Key f holds the message type and must be numeric; an absent or non-numeric value makes
        // parseInt throw.
        int type = Integer.parseInt(payload.get("f"));
        // Calls return before the sound lookup and the delivery report.
        if (type == 5) {
            showIncomingCall(payload);
            return;
        }

        // A saved sound preference overrides any sound the message carries.
        String sound = getSoundPreference(type);
        if (sound != null && sound.isEmpty() == false)
            payload.put("sound", sound);

        // Key b is the server's message id. It is used to report delivery and as the fallback
        // notification id.
        String messageId = payload.get("b");

        //mark message as delivered
        markDelivered(messageId);

        // Delivery is reported before this branch, so foreground messages count as delivered too.
        // When the app is in the foreground and the plugin instance exists, the message goes
        // straight to Dart and no system notification is shown.
        if (ZenriLioApplication.isInForeground() == true && VoipPushPlugin.getInstance() != null)
        {
            VoipPushPlugin.dispatchMessage(payload);
            return;
        }

        showNotification(payload, type, messageId);
    }

    /**
     * On Android 8 and later, creates the channel with high importance, lights, vibration and the
     * given sound. Once a channel id exists, creating it again only updates its name and
     * description. The sound chosen for the first message of a type therefore stays, and later
     * preference changes do not reach that channel.
     */
    public void createChannel(ChannelInfo channelInfo, Uri soundUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(channelInfo.id, channelInfo.name, importance);

            mChannel.setDescription(channelInfo.description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);

            mChannel.enableVibration(true);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            mChannel.setSound(soundUri, attributes);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("VoipFirebaseMsgService", "Refreshed token received");

        @SuppressLint("HardwareIds")
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("VoipFirebaseMsgService", "Device Id to update: " + deviceId);

        PackageManager manager = getPackageManager();
        String packageName = "";

        try {
            // If the lookup fails, the package name is sent as an empty string.
            packageName = manager.getPackageInfo(getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Update push id on server
        updatePushId(packageName, deviceId, token);
    }
}
