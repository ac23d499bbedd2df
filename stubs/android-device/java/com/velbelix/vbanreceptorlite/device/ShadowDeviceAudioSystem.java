/*
 * Returns fixed values, which tests can change, where real hardware reports its own rate and frame
 * count.
 */
package com.velbelix.vbanreceptorlite.device;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * Stand-in for the phone's audio hardware under Robolectric: the primary output's sample rate and
 * frames per buffer, which AudioManager.getProperty reports and which Robolectric leaves at 0
 * (getProperty then gives null). Set for every run in robolectric.properties.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowDeviceAudioSystem extends ShadowAudioSystem {
    public static int primaryOutputSamplingRate = 48000;
    public static int primaryOutputFrameCount = 192;

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return primaryOutputSamplingRate;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return primaryOutputFrameCount;
    }

    @Resetter
    public static void resetDevice() {
        ShadowAudioSystem.reset();
        primaryOutputSamplingRate = 48000;
        primaryOutputFrameCount = 192;
    }
}
