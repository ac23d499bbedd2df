package com.velbelix.vbanreceptorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.AttributeSet;

import com.velbelix.vbanreceptorlite.IldevWidget.IldevBarGauge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velbelix.vbanreceptorlite.R;

@RunWith(RobolectricTestRunner.class)
public class IldevBarGaugeTest {

    @Test
    public void xmlAttributesTakeEffectAndLevelsLightTheirLeds() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.numLeds, "10")
                .addAttribute(R.attr.orientation, "horizontal").addAttribute(R.attr.bordered, "false").build();
        IldevBarGauge gauge = new IldevBarGauge(RuntimeEnvironment.getApplication(), attrs);
        assertEquals(10, gauge.getNumLeds());
        assertEquals(IldevBarGauge.Orientation.HORIZONTAL, gauge.getOrientation());
        assertFalse(gauge.bordered);
        // The thresholds were placed for the default 25 LEDs, before the attributes were read.
        assertEquals(12, gauge.warningLedIndex);
        assertEquals(24, gauge.dangerLedIndex);

        gauge.setLevel(-24);
        assertEquals(0, gauge.levelStart);
        assertEquals(4, gauge.litLedCount);
        gauge.setLevel(-48);
        assertEquals(10, gauge.levelStart);
        gauge.setLevel(Float.NaN);
        assertEquals(10, gauge.levelStart);
    }
}
