/*
 * Checks IldevBarGauge without the app running. It builds the gauge from XML attributes and checks
 * how those attributes and setLevel() set the LED indices and the lit range. It also calls
 * onDraw() with a stub Canvas that records every rectangle, which shows the LED geometry.
 */
package com.velbelix.vbanreceptorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.velbelix.vbanreceptorlite.IldevWidget.IldevBarGauge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import velbelix.vbanreceptorlite.R;

@RunWith(RobolectricTestRunner.class)
public class IldevBarGaugeTest {

    @Test
    public void xmlAttributesTakeEffectAndLevelsLightTheirLeds() {
        // Sets ten LEDs, horizontal layout and no border, which the getters and the bordered field
        // should then reflect.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.numLeds, "10")
                .addAttribute(R.attr.orientation, "horizontal").addAttribute(R.attr.bordered, "false").build();
        IldevBarGauge gauge = new IldevBarGauge(RuntimeEnvironment.getApplication(), attrs);
        assertEquals(10, gauge.getNumLeds());
        assertEquals(IldevBarGauge.Orientation.HORIZONTAL, gauge.getOrientation());
        assertFalse(gauge.bordered);
        // -24 dB and 0 dB over 10 LEDs of 5 dB each.
        assertEquals(4, gauge.warningLedIndex);
        assertEquals(9, gauge.dangerLedIndex);

        // At -24 dB the lit range starts at index 0 and covers 4 LEDs.
        gauge.setLevel(-24);
        assertEquals(0, gauge.levelStart);
        assertEquals(4, gauge.litLedCount);
        gauge.setLevel(-48);
        // A levelStart equal to the LED count (10) means no LED is lit, which is what -48 dB
        // gives.
        assertEquals(10, gauge.levelStart);
        // NaN must leave the gauge dark, the same as a very low level.
        gauge.setLevel(Float.NaN);
        assertEquals(10, gauge.levelStart);
        // Over 50 LEDs of 1 dB each.
        gauge.setNumLeds(50);
        assertEquals(24, gauge.warningLedIndex);
        assertEquals(48, gauge.dangerLedIndex);
    }

    @Test
    public void aVerticalGaugeWithoutBordersStacksItsLedsUpFromTheBottom() {
        // No numLeds is given, so the gauge uses its default count, which the 25 recorded
        // rectangles show.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.orientation, "vertical")
                .addAttribute(R.attr.bordered, "false").build();
        List<Rect> leds = new ArrayList<>();
        // The anonymous Canvas reports a 10 by 200 size and copies every drawRect argument,
        // because the gauge may reuse one Rect.
        new IldevBarGauge(RuntimeEnvironment.getApplication(), attrs).onDraw(new Canvas() {
            @Override public int getWidth() { return 10; }
            @Override public int getHeight() { return 200; }
            @Override public void drawRect(Rect rect, Paint paint) { leds.add(new Rect(rect)); }
        });
        // 200 px over 25 LEDs gives 8 px each with no gap: the first LED drawn spans 192 to 200 at
        // the bottom and the last spans 0 to 8 at the top.
        assertEquals(25, leds.size());
        assertEquals(new Rect(0, 192, 10, 200), leds.get(0));
        assertEquals(new Rect(0, 0, 10, 8), leds.get(24));
    }
}
