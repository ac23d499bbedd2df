/*
 * Checks that tearing down the screen and the service releases everything they hold. The first
 * test destroys the main screen and expects its receivers, service connection, engine, listening
 * socket and scheduled main-looper work all to be gone. The second test ends the service twice,
 * first by destroying it and then by removing its task, and each time expects the media session to
 * be released, notification 501 to be cancelled and the static binder to be cleared.
 */
package com.velbelix.vbanreceptorlite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velbelix.vbanreceptorlite.Services.AudioService;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.time.Duration;

public class TeardownTest extends AppTestBase {

    @Test
    public void destroyingTheMainScreenStopsItsLoopsAndFreesTheEngine() throws Exception {
        launch();
        stream(700, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]));
        main.connectButton.performClick();
        int receivers = shadowOf(host.app).getRegisteredReceivers().size();
        // Index 1 is the main screen; destroying it must unregister two receivers, unbind its
        // connection and stop the engine.
        host.activities.get(1).pause().stop().destroy();
        assertEquals(receivers - 2, shadowOf(host.app).getRegisteredReceivers().size());
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(main.serviceConnection));
        assertEquals(0, main.audioService.isPlaying());
        assertEquals(0, main.audioService.listeningSocketWorking());
        // The constructor throws if the port is still bound, so binding PORT and closing it again
        // shows that the app released its socket.
        new DatagramSocket(PORT).close();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 s of idle time nothing must be left queued on the main looper, so no repeating
        // task outlives the screen.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void destroyingTheServiceOrRemovingItsTaskReleasesTheSessionAndCancelsTheNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        launch();
        for (int removeTask = 0; removeTask < 2; removeTask++) {
            MediaSessionTest.mirrorMetadata();
            // Rebuilds the notification so that each round starts with notification 501 posted.
            AudioService.binder.getService().refreshService();
            assertTrue(shadowOf(notifications).getNotification(501) != null);
            // Kept before teardown so its destroyed flag can be read after the service has let it
            // go.
            Object session = ReflectionHelpers.getField(AudioService.mediaSession, "mImpl");
            if (removeTask == 1) {
                host.service.get().onTaskRemoved(new Intent());
            } else {
                // Round 0 destroys the service and then relaunches at the end of the round, so
                // round 1 has a live service whose task can be removed.
                host.service.destroy();
                host.service = null;
            }
            assertTrue(ReflectionHelpers.<Boolean>getField(session, "mDestroyed"));
            assertNull(shadowOf(notifications).getNotification(501));
            assertNull(AudioService.binder);
            if (removeTask == 0) host.launch();
        }
    }
}
