/*
 * Runs the app in a simulated phone for a set number of seconds and prints one line per second
 * that shows the main screen's state. The audio manager gets a single stereo built-in speaker
 * before anything starts. Each pass then lets Host run one second of real time and reads
 * MainActivity's views. The helpers turn LED backgrounds, the pause button image and the gauge
 * levels into short text. Host.close ends the run, so the activities and the service are
 * destroyed.
 */
package com.velbelix.vbanreceptorlite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.widget.TextView;

import com.velbelix.vbanreceptorlite.IldevWidget.IldevBarGauge;
import com.velbelix.vbanreceptorlite.device.DeviceOutputs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

/**
 * Starts the app on Robolectric as a phone would (see Host) and prints the main screen once a
 * second: mvn -B test -Dtest=AppStart -Dstart.seconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The phone's built-in speaker, a stereo output.
        shadowOf(context.getSystemService(AudioManager.class)).setOutputDevices(Collections.singletonList(
                DeviceOutputs.output(1, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioFormat.CHANNEL_OUT_STEREO)));

        // The output list is set before launch, so it is already in place when the first activity
        // and the service are created.
        Host host = new Host().launch();
        // Falls back to 30 seconds when the system property is absent or is not a whole number.
        int seconds = Integer.getInteger("start.seconds", 30);
        for (int second = 1; second <= seconds; second++) {
            host.run(1000);
            // Null until Host has started a MainActivity, so until then only the splash line is
            // printed.
            MainActivity main = host.activity(MainActivity.class);
            System.out.println(main == null ? String.format("[%3ds] splash screen", second) : String.format(Locale.ROOT,
                    "[%3ds] receive %s \"%s\" | stream %s | ip %s | %s | %s ch | %s | button %s | levels %s | overload %s"
                            + " corrupt %s disorder %s missing %s underrun %s", second,
                    led(main.rcvLed), main.rcvLed.getText(), main.streamNameText.getText(),
                    main.ipFromText.getText(), main.sampleRateText.getText(), main.nbChannelText.getText(),
                    main.formatText.getText(), name(main.pauseButton.getDrawable()),
                    levels(main.vuMeter1, main.vuMeter2, main.vuMeter3, main.vuMeter4, main.vuMeter5,
                            main.vuMeter6, main.vuMeter7, main.vuMeter8),
                    led(main.overloadLed), led(main.corruptLed), led(main.disorderLed), led(main.missingLed),
                    led(main.underrunLed)));
        }
        host.close();
    }

    /**
     * Strips the shared prefix, so a background loaded from a resource named vban_led_ plus a
     * suffix prints as that suffix alone, and a background that came from no resource prints as
     * "-".
     */
    private static String led(TextView view) {
        return name(view.getBackground()).replace("vban_led_", "");
    }

    /** The resource name that a drawable was loaded from. */
    private static String name(Drawable drawable) {
        // A missing drawable, or one with no positive resource id, gives "-" instead of a name
        // lookup that would fail.
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) : "-";
    }

    private static String levels(IldevBarGauge... gauges) {
        StringBuilder text = new StringBuilder();
        // Each level gets one decimal and a trailing space, using Locale.ROOT so the decimal mark
        // does not depend on the machine; trim then drops the last space.
        for (IldevBarGauge gauge : gauges) text.append(String.format(Locale.ROOT, "%.1f ", gauge.getLevel()));
        return text.toString().trim();
    }
}
