/*
 * Checks how the app picks its audio output at start and on headset plug broadcasts. Fake output
 * devices go into the shadow AudioManager, and a RecordingBinder records the order of engine
 * calls. The output rate set in ShadowDeviceAudioSystem is read back through the binder, which
 * shows when the app reads the rate again.
 */
package com.velbelix.vbanreceptorlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;

import com.velbelix.vbanreceptorlite.device.DeviceOutputs;
import com.velbelix.vbanreceptorlite.device.ShadowDeviceAudioSystem;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class OutputRoutingTest extends AppTestBase {

    @Test
    public void startAndHeadsetPlugRouteToTheChosenOutput() throws Exception {
        // A stereo speaker and a mono wired headset with ids 1 and 2, so the recorded channel
        // count shows which device was chosen.
        AudioDeviceInfo speaker = DeviceOutputs.output(1, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioFormat.CHANNEL_OUT_STEREO);
        AudioDeviceInfo headset = DeviceOutputs.output(2, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioFormat.CHANNEL_OUT_MONO);
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).setOutputDevices(Collections.singletonList(speaker));
        RecordingBinder binder = launchRecording();
        // At launch the engine is stopped, routed to the speaker with 2 channels and started, then
        // the stored network quality 0 is applied, which restarts it.
        assertEquals(Arrays.asList("stop", "device " + speaker.getId(), "channels 2", "start", "quality 0", "start"), binder.calls);
        assertEquals(48000, binder.getCurrentSamplingRateOut());

        binder.calls.clear();
        // The headset is added to the list and the reported output rate changes before the plug
        // broadcast is sent.
        shadowOf(audioManager).setOutputDevices(Arrays.asList(speaker, headset));
        ShadowDeviceAudioSystem.primaryOutputSamplingRate = 44100;
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.run(100);
        // A plug with state 1 must route to the headset with its 1 channel, pick up the new 44100
        // Hz rate and end with the engine playing.
        assertEquals(Arrays.asList("stop", "stop", "device " + headset.getId(), "channels 1", "start", "start"), binder.calls);
        assertEquals(44100, binder.getCurrentSamplingRateOut());
        assertEquals(1, binder.isPlaying());

        // Without a plug state, the output is chosen again but the output rate is not read again.
        binder.calls.clear();
        ShadowDeviceAudioSystem.primaryOutputSamplingRate = 32000;
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        host.run(100);
        assertEquals(Arrays.asList("stop", "stop", "device " + headset.getId(), "channels 1", "start", "start"), binder.calls);
        assertEquals(44100, binder.getCurrentSamplingRateOut());
    }
}
