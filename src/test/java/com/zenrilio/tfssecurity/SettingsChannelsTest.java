/*
 * Robolectric tests of the sound_player and device_settings channels, read back from the shadow
 * application. Each play call must create a started media player for a raw sound, and each
 * settings call must start an activity with the matching Settings action.
 */
package com.zenrilio.tfssecurity;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsChannelsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set up
     * MainActivity and engine.
     */
    private final DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();

    @Test
    public void playPlaysTheRawSoundAndNoneIsSilence() {
        Uri doorBell = Uri.parse("android.resource://com.zenrilio.tfssecurity/raw/door_bell");
        // Robolectric's media player only accepts a source that has media info registered, so the
        // door_bell resource is registered before any play call.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, doorBell), new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        for (String soundName : new String[]{"default", "door_bell.mp3", "none"}) {
            assertEquals("success", dart.invokeFromDart("plugin:oryx:sound_player",
                    new MethodCall("play", Collections.singletonMap("soundName", soundName))).kind);
        }

        // Three calls but two players: default and door_bell.mp3 both resolve to the door_bell raw
        // resource, as each player's source shows, and none creates no player.
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(doorBell, player.getSourceUri());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }
    }

    @Test
    public void openAndroidSettingsSoundsOpensThatChannelsSettings() {
        assertEquals("success", dart.invokeFromDart("plugin:oryx:sound_player",
                new MethodCall("openAndroidSettingsSounds", Collections.singletonMap("channelId", "AlarmTest"))).kind);

        // The shadow records the started intent without launching anything, so its action and
        // extras can be read.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("AlarmTest", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(app.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void openGpsSettingsOpensTheLocationSettings() {
        assertEquals("success", dart.invokeFromDart("plugin:oryx:device_settings", new MethodCall("openGpsSettings", null)).kind);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.getAction());
        // A bitwise test, because the intent may carry other flags too.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
