/*
 * Checks the media notification and media session that the audio service sets up once a stream is
 * connected. Robolectric does not pass session traffic between the parts of the system, so the
 * helpers do it by reflection: mirrorMetadata() copies the session's metadata into the shadow
 * controller, callback() gets the registered session callback, and press() hands a notification
 * button's saved intent to that callback. The test swaps in a RecordingBinder so that next and
 * previous, which no getter shows, can be checked.
 */
package com.velbelix.vbanreceptorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.velbelix.vbanreceptorlite.Services.AudioService;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velbelix.vbanreceptorlite.R;

public class MediaSessionTest extends AppTestBase {

    /**
     * Reaches the implementation object inside AudioService's static MediaSessionCompat, which
     * holds the metadata and the callback.
     */
    private static Object session() {
        return ReflectionHelpers.getField(AudioService.mediaSession, "mImpl");
    }

    /** What the system does: the session's controller sees the metadata that the session was given. */
    static void mirrorMetadata() {
        MediaMetadataCompat metadata = ReflectionHelpers.getField(session(), "mMetadata");
        shadowOf((MediaController) AudioService.mediaSession.getController().getMediaController())
                .setMetadata((MediaMetadata) metadata.getMediaMetadata());
    }

    /** What the system does with a transport control: it calls the session's registered callback. */
    private MediaSessionCompat.Callback callback() {
        return ReflectionHelpers.callInstanceMethod(session(), "getCallback");
    }

    /** What the system does with a notification button: the session's media button handling gets its intent. */
    private void press(String title) {
        // Matches buttons by title, so a title that is missing sends nothing and a title used
        // twice sends twice.
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                ReflectionHelpers.<MediaSession.Callback>getField(callback(), "mCallbackFwk")
                        .onMediaButtonEvent(shadowOf(action.actionIntent).getSavedIntent());
            }
        }
    }

    private Notification notification() {
        // 501 is the id under which the service posts its foreground notification.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(501);
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) titles.add(action.title.toString());
        return titles;
    }

    private void loud(long millis) throws Exception {
        // Both channels at 16384, half of full scale, so a playing engine shows about -6 dB on the
        // first gauge.
        stream(millis, () -> send(PORT, "Stream1", RATE_44100, 2, frame, (short) 16384, (short) 16384));
    }

    @Test
    public void connectPostsTheMediaNotificationAndTheSessionDrivesTheEngine() throws Exception {
        RecordingBinder binder = launchRecording();
        // Replaces the service's static binder so that calls made through the session also go
        // through the recording binder.
        AudioService.binder = binder;
        mirrorMetadata();
        stream(700, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]));
        main.connectButton.performClick();
        // Connect must promote the service to the foreground with notification 501 on the app's
        // channel, in media style.
        assertEquals(501, shadowOf(host.service.get()).getLastForegroundNotificationId());
        assertEquals("com.velbelix.vbanreceptorlite", notification().getChannelId());
        assertEquals(Notification.MediaStyle.class.getName(), notification().extras.getString(Notification.EXTRA_TEMPLATE));
        // While playing, the middle action is pause; it becomes play once the engine is paused.
        assertEquals(Arrays.asList("previous", "pause", "next"), actions());
        // Mirrored again after connect, because the session was only given the stream's title and
        // source at that point.
        mirrorMetadata();
        MediaMetadataCompat metadata = AudioService.mediaSession.getController().getMetadata();
        assertEquals("Stream1", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("127.0.0.1", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        // Pausing through the session must stop the engine and update the main screen, so loud
        // traffic no longer moves the gauge.
        callback().onPause();
        loud(300);
        assertEquals(0, binder.isPlaying());
        assertEquals(Arrays.asList("previous", "play", "next"), actions());
        assertEquals(R.drawable.play_green, res(main.pauseButton.getDrawable()));
        assertTrue(main.vuMeter1.getLevel() <= -48);

        callback().onPlay();
        loud(300);
        assertEquals(1, binder.isPlaying());
        assertEquals(Arrays.asList("previous", "pause", "next"), actions());
        assertEquals(R.drawable.pause, res(main.pauseButton.getDrawable()));
        assertEquals(-6.0, main.vuMeter1.getLevel(), 0.1);

        // Stop leaves the engine in the same not-playing state as pause.
        callback().onStop();
        host.run(100);
        assertEquals(0, binder.isPlaying());
        assertEquals(R.drawable.play_green, res(main.pauseButton.getDrawable()));

        // Clearing the list keeps only the calls that the two notification buttons make.
        binder.calls.clear();
        press("next");
        press("previous");
        // Both buttons reach the binder with id 1.
        assertEquals(Arrays.asList("next 1", "previous 1"), binder.calls);
    }
}
