/*
 * Runs the main screen against live UDP traffic and checks what it shows. Each test calls
 * launch(), uses stream() to send packets for a while, often clicks connect to select the stream
 * named Stream1, and then reads the LED drawables, labels and gauges. The LEDs are compared by the
 * resource id that res() returns. Timings are chosen around how long each indicator stays lit, so
 * a wait of about a second lets one error LED go dark before the next case.
 */
package com.velbelix.vbanreceptorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramSocket;

import velbelix.vbanreceptorlite.R;

public class MainScreenTest extends AppTestBase {

    /**
     * The connect button's background is expected to be a plain ColorDrawable; its colour shows
     * whether the live stream still matches the format captured at connect.
     */
    private int connectColor() {
        return ((ColorDrawable) main.connectButton.getBackground()).getColor();
    }

    @Test
    public void twoStreamsLightTheReceiveLedUntilTheyStop() throws Exception {
        launch();
        stream(700, () -> {
            // Two differently named streams at different rates are sent each round, so the receive
            // LED must count distinct streams and show 2.
            send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]);
            send(PORT, "Mic", RATE_48000, 1, frame, new short[2]);
        });
        assertEquals(R.drawable.vban_led_green, res(main.rcvLed.getBackground()));
        assertEquals("2", main.rcvLed.getText().toString());
        // With no packets for 2.6 s the stream count must fall back to 0 and the LED must go
        // black.
        host.run(2600);
        assertEquals(R.drawable.vban_led_black, res(main.rcvLed.getBackground()));
        assertEquals("0", main.rcvLed.getText().toString());
    }

    @Test
    public void connectFillsTheStreamFieldsAndColoursTheButtonBySpec() throws Exception {
        launch();
        stream(700, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]));
        // Connect picks the stream named Stream1 and copies its name, source address, rate,
        // channel count and format into the fields.
        main.connectButton.performClick();
        assertEquals("Stream1", main.streamNameText.getText().toString());
        assertEquals("127.0.0.1", main.ipFromText.getText().toString());
        assertEquals("44100 Hz", main.sampleRateText.getText().toString());
        assertEquals("2", main.nbChannelText.getText().toString());
        assertEquals("PCM 16 bits", main.formatText.getText().toString());
        assertEquals(ContextCompat.getColor(main, R.color.VBAN_COLOR_LABEL_GREEN), connectColor());

        // The same stream switching to 48000 Hz must update the rate field and turn the button
        // red, because the live format no longer matches the one captured at connect.
        stream(1200, () -> send(PORT, "Stream1", RATE_48000, 2, frame, new short[4]));
        assertEquals("48000 Hz", main.sampleRateText.getText().toString());
        assertEquals(ContextCompat.getColor(main, R.color.VBAN_COLOR_LABEL_RED), connectColor());
    }

    @Test
    public void connectWithoutStream1ShowsTheNoStreamDialog() throws Exception {
        launch();
        // Only a stream with another name arrives, so connect finds nothing, shows the dialog and
        // leaves the prompt text in the name field.
        stream(700, () -> send(PORT, "Other", RATE_44100, 2, frame, new short[4]));
        main.connectButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_vbanlite_nostream_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(main.getString(R.string.clickOnConnect), main.streamNameText.getText().toString());
    }

    @Test
    public void levelsShowEachChannelsPeakOnItsGauge() throws Exception {
        launch();
        stream(700, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]));
        main.connectButton.performClick();
        // Peaks of half and a quarter of full scale: -6 and -12 dBFS.
        stream(500, () -> send(PORT, "Stream1", RATE_44100, 2, frame, (short) 16384, (short) -8192, (short) 0, (short) 0));
        assertEquals(-6.0, main.vuMeter1.getLevel(), 0.1);
        assertEquals(-12.0, main.vuMeter2.getLevel(), 0.1);
        // A third channel is not in a two-channel stream, so its gauge stays at or below -48,
        // where no LED is lit.
        assertTrue(main.vuMeter3.getLevel() <= -48);
        assertEquals(20, main.vuMeter1.litLedCount);
    }

    @Test
    public void aFrameCounterThatGoesBackLightsDisorder() throws Exception {
        launch();
        stream(700, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]));
        main.connectButton.performClick();
        host.run(200);
        assertEquals(R.drawable.vban_led_black, res(main.disorderLed.getBackground()));
        // One packet whose counter is 5 behind the last one is enough to light the disorder LED,
        // and it must not light overload.
        send(PORT, "Stream1", RATE_44100, 2, frame - 5, new short[4]);
        stream(200, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]));
        assertEquals(R.drawable.vban_led_red, res(main.disorderLed.getBackground()));
        assertEquals(R.drawable.vban_led_black, res(main.overloadLed.getBackground()));
    }

    /**
     * Checks the five error LEDs in a fixed order: overload, corrupt, disorder, missing, underrun.
     */
    private void assertRedLeds(boolean overload, boolean corrupt, boolean disorder, boolean missing, boolean underrun) {
        boolean[] red = {overload, corrupt, disorder, missing, underrun};
        TextView[] leds = {main.overloadLed, main.corruptLed, main.disorderLed, main.missingLed, main.underrunLed};
        for (int i = 0; i < leds.length; i++) {
            assertEquals(red[i] ? R.drawable.vban_led_red : R.drawable.vban_led_black, res(leds[i].getBackground()));
        }
    }

    @Test
    public void eachErrorFlagLightsItsOwnLedForASecond() throws Exception {
        launch();
        stream(700, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]));
        main.connectButton.performClick();
        // The 1.1 s of clean traffic after connect lets any LED lit during connect go dark first,
        // so every LED starts black.
        stream(1100, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]));
        assertRedLeds(false, false, false, false, false);
        // A full-scale sample in one channel must light overload alone.
        stream(200, () -> send(PORT, "Stream1", RATE_44100, 2, frame, Short.MAX_VALUE, (short) 0));
        assertRedLeds(true, false, false, false, false);
        // Each clean 1.1 s stretch waits out the previous LED before the next flag is tested.
        stream(1100, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]));
        // A jump of 10 in the counter leaves a gap that must light missing.
        frame += 10;
        stream(200, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]));
        assertRedLeds(false, false, false, true, false);
        // Three samples where the header gives one frame of two channels.
        stream(1100, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[frame % 2 == 0 ? 4 : 3]));
        assertRedLeds(false, true, false, false, false);
        // After clean traffic the stream stops, and the 300 ms with no packets must light underrun
        // alone.
        stream(1100, () -> send(PORT, "Stream1", RATE_44100, 2, frame, new short[4]));
        host.run(300);
        assertRedLeds(false, false, false, false, true);
    }

    @Test
    public void aPortInUseLightsEveryErrorLedAndTheMenuButton() throws Exception {
        // Binding PORT before launch makes the app's listening socket fail; that failure must
        // light all five error LEDs and turn the menu button's text and border red.
        try (DatagramSocket taken = new DatagramSocket(PORT)) {
            launch();
            host.run(200);
            for (TextView led : new TextView[] {main.overloadLed, main.corruptLed, main.disorderLed, main.missingLed, main.underrunLed}) {
                assertEquals(R.drawable.vban_led_red, res(led.getBackground()));
            }
            assertEquals(Color.RED, main.menuButton.getCurrentTextColor());
            assertEquals(R.drawable.vban_button_border_red, res(main.menuButton.getBackground()));
        }
    }

    @Test
    public void pauseAndPlayStopAndStartTheEngine() throws Exception {
        launch();
        // The engine is already playing once launch() returns; each click of the pause button
        // toggles it and swaps the button's image.
        assertEquals(1, main.audioService.isPlaying());
        main.pauseButton.performClick();
        assertEquals(0, main.audioService.isPlaying());
        assertEquals(R.drawable.play_green, res(main.pauseButton.getDrawable()));
        main.pauseButton.performClick();
        assertEquals(1, main.audioService.isPlaying());
        assertEquals(R.drawable.pause, res(main.pauseButton.getDrawable()));
    }
}
