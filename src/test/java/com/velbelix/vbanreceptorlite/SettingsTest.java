/*
 * Checks the settings screen, which is reached through the main screen's menu button.
 * openSettings() opens it and keeps a reference, and editPort() types a port and leaves the field
 * the way the Done key does. The tests then compare what the screen shows, what is saved in its
 * preferences and which engine calls the recording binder received.
 */
package com.velbelix.vbanreceptorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.net.InetAddress;

import velbelix.vbanreceptorlite.R;

public class SettingsTest extends AppTestBase {
    SettingsActivity settings;

    private void openSettings() throws InterruptedException {
        main.menuButton.performClick();
        // 700 ms lets the settings activity start and settle before host.activity() looks it up.
        host.run(700);
        settings = host.activity(SettingsActivity.class);
    }

    private int storedPort() {
        // -1 means no port has been saved under that key.
        return settings.preferences.getInt(settings.getString(R.string.APPDATA_VBAN_RECEPTORLITE_DefaultPort), -1);
    }

    /** Types into the port field, then leaves it as the Done key does. */
    private void editPort(String text) throws InterruptedException {
        // Focus first, so that the Done action is a real exit from a focused field.
        settings.portEdit.requestFocus();
        settings.portEdit.setText(text);
        settings.portEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(700);
    }

    @Test
    public void settingsShowTheDeviceAndEngineAndSaveTheNetworkQuality() throws Exception {
        RecordingBinder binder = launchRecording();
        // A shadow Wi-Fi connection gives the screen a known address to show.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("10.0.0.7"));
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        openSettings();
        assertSame(binder, settings.audioBinder);
        assertEquals("Version 1.0 (1)", settings.appVersionView.getText().toString());
        assertEquals("10.0.0.7", settings.ipAddressView.getText().toString());
        // The rate and buffer size come from the engine through the binder, not from the screen.
        assertEquals("SR / Buffering : 48000 Hz / 512 smp", settings.audioInfoView.getText().toString());
        assertTrue(settings.resolutionView.getText().toString().matches("Resolution: \\d+x\\d+"));
        assertTrue(settings.densityView.getText().toString().matches("Density: \\d+"));

        // Picking quality 3 must both save it and send it to the engine, so it is the last
        // recorded call.
        settings.networkQualitySpinner.setSelection(3);
        host.run(100);
        assertEquals(3, settings.preferences.getInt(settings.getString(R.string.APPDATA_VBAN_RECEPTORLITE_DefaultNetworkQuality), -1));
        assertEquals("quality 3", binder.calls.get(binder.calls.size() - 1));

        settings.closeButton.performClick();
        host.run(100);
        assertTrue(settings.isDestroyed());
    }

    @Test
    public void aNewPortIsSavedAndListenedOnAndBadTextPutsTheLastPortBack() throws Exception {
        launch();
        openSettings();
        editPort("7001");
        assertEquals(7001, storedPort());
        // The stream count reaching 1 on the new port shows that the app now listens there.
        stream(700, () -> send(7001, "Stream1", RATE_44100, 2, frame, new short[4]));
        assertEquals("1", main.rcvLed.getText().toString());

        // Text that is not a number, and empty text, both put the last saved port back in the
        // field and leave the stored value unchanged.
        editPort("70a1");
        assertEquals("7001", settings.portEdit.getText().toString());
        editPort("");
        assertEquals("7001", settings.portEdit.getText().toString());
        assertEquals(7001, storedPort());
    }

    @Test
    public void aPortInUseShowsTheWarningUntilAFreePortWorks() throws Exception {
        launch();
        openSettings();
        // Left and come back to: the screen polls the engine again.
        host.activities.get(2).pause().stop().restart().resume();
        // Holding 7002 locally makes the app fail to bind there, which must show the warning
        // naming that port.
        try (DatagramSocket taken = new DatagramSocket(7002)) {
            editPort("7002");
            assertEquals(View.VISIBLE, settings.portWarningLayout.getVisibility());
            assertEquals(settings.getString(R.string.portAlreadyInUse, 7002), settings.portWarningView.getText().toString());
            // Clearing the field without Done, then waiting, changes the warning to name PORT.
            settings.portEdit.setText("");
            host.run(700);
            assertEquals(settings.getString(R.string.portAlreadyInUse, PORT), settings.portWarningView.getText().toString());
            // A free port hides the warning.
            editPort("7003");
            assertEquals(View.GONE, settings.portWarningLayout.getVisibility());
        }
    }
}
