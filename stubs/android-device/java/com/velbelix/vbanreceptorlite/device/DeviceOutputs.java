/*
 * Builds output devices whose id and channel mask are set by reflection.
 */
package com.velbelix.vbanreceptorlite.device;

import android.media.AudioDeviceInfo;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's audio outputs: Robolectric's AudioDeviceInfoBuilder leaves a device's
 * channel masks unset, and getChannelCounts then fails; these devices report their id and channel mask.
 */
public final class DeviceOutputs {
    private DeviceOutputs() {}

    public static AudioDeviceInfo output(int id, int type, int channelMask) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mChannelMasks", new int[] {channelMask});
        ReflectionHelpers.setField(port, "mChannelIndexMasks", new int[0]);
        return device;
    }
}
