package com.velbelix.vbanreceptorlite.IldevWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import velbelix.vbanreceptorlite.R;

/**
 * Ildev Bar gauge.
 *
 */

public class IldevBarGauge extends View
{
    /**
     * Orientation for the LEDs.
     */
    public enum Orientation {

        /**
         * LEDs are displayed vertically (bottom to top).
         */
        VERTICAL,

        /**
         * LEDs are displayed horizontally (left to right).
         */
        HORIZONTAL;

        /**
         * Maps the XML attribute value. Any other value gives null, and onDraw then lays the gauge
         * out as horizontal since it only tests for VERTICAL.
         */
        public static Orientation fromValue(int value)
        {
            switch (value)
            {
                case 0:
                    return VERTICAL;
                case 1:
                    return HORIZONTAL;
                default:
                    return null;
            }
        }
    }

    public int normalColor;
    public int warningColor;
    public int dangerColor;

    public float level;
    public float maxLevel;
    public float minLevel;
    public float dangerThreshold;
    public float warningThreshold;
    public Orientation orientation;
    public Paint paint = new Paint();

    public int levelStart;
    public int litLedCount;
    public int dangerLedIndex;
    public int warningLedIndex;
    public int numLeds;

    public boolean compact;
    public Boolean bordered;

    public IldevBarGauge(Context context, AttributeSet attrs) {

        super(context, attrs);
        initDefaults();

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BarGauge, 0, 0);

        try {
            // Indices 0 to 2 follow the order of R.styleable.BarGauge. setNumLeds places the
            // threshold LEDs again for the count read here.
            setNumLeds(ta.getInteger(0, 25));
            orientation = Orientation.fromValue(ta.getInteger(1, 0));
            bordered = ta.getBoolean(2, true);
        }
        finally {
            ta.recycle();
        }
    }

    public final void initDefaults() {
        // These are resource ids, resolved to colours by ContextCompat at draw time.
        normalColor = R.color.ILDEV_VUMETER_NORMAL;
        warningColor = R.color.ILDEV_VUMETER_WARNING;
        dangerColor = R.color.ILDEV_VUMETER_DANGER;

        // With -48 to +2 dB over 25 LEDs, each LED covers 2 dB.
        maxLevel = +2;
        minLevel = -48;
        level = -200;
        numLeds = 25;

        // Warning at -24 gives index (int)(25 - 26 / 2) = 12. Danger at 0 gives index 24, so LEDs
        // 12 to 23 are yellow and LED 24 is red.
        setWarningThreshold(-24);
        setDangerThreshold(0);

        compact = false;
        bordered = true;
    }

    /**
     * Gets the minimum dB Level at which LEDs will turn red.
     *
     * @return The dangerous level.
     */
    public float getDangerThreshold() {

        return this.dangerThreshold;
    }

    public float getLevel() {

        return this.level;
    }

    /**
     * Gets the number of LEDs.
     *
     * @return The number of LEDs.
     */
    public int getNumLeds() {

        return this.numLeds;
    }

    /**
     * Gets the orientation of the LEDs.
     *
     * @return The orientation of the LEDs.
     */
    public Orientation getOrientation() {

        return this.orientation;
    }

    /**
     * Gets the minimum dB Level at which LEDs will turn yellow.
     *
     * @return The warning level.
     */
    public float getWarningThreshold() {

        return this.warningThreshold;
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        Rect rect = new Rect();
        int height;
        int width;
        if (orientation == Orientation.VERTICAL) {
            // Canvas sizes are ints, so the division truncates.
            height = canvas.getHeight() / numLeds;
            width = canvas.getWidth();
        }
        else {
            height = canvas.getHeight();
            width = canvas.getWidth() / numLeds;
        }

        // Bordered LEDs give up 2 px each along the bar's length to leave a gap.
        if (bordered) {
            if (orientation == Orientation.VERTICAL) {
                height -= 2;
            }
            else {
                width -= 2;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < numLeds; i++) {
            int top = 0;
            int left = 0;
            int right = 0;
            int bottom = 0;
            if (!compact) {
                if (bordered) {
                    // Vertical LEDs stack upward from the bottom. With a height of 200 and 25
                    // LEDs, h = 8 - 2 = 6, so LED 0 spans 193 to 199 and LED 1 spans 185 to 191.
                    bottom = orientation == Orientation.VERTICAL ? (canvas.getHeight() - height * i - i * 2 - 1) : 0;
                    top = (orientation == Orientation.VERTICAL) ? (bottom - height) : 0;
                    left = orientation == Orientation.VERTICAL ? 0 : (i * width + 1);
                    right = orientation == Orientation.VERTICAL ? width : (left + width - 1);
                }
                else {
                    bottom = orientation == Orientation.VERTICAL ? (canvas.getHeight() - height * i) : 0;
                    top = (orientation == Orientation.VERTICAL) ? (bottom - height) : 0;
                    left = orientation == Orientation.VERTICAL ? 0 : i * width;
                    right = orientation == Orientation.VERTICAL ? width : (left + width);
                }
            }
            // In compact mode every coordinate stays 0, so the rect is empty.
            rect.set(left, top, right, bottom);
            paint.setColor(ContextCompat.getColor(getContext(), normalColor));
            // An LED is lit when levelStart <= i < litLedCount. Unlit LEDs are drawn at alpha 51
            // so the scale stays visible.
            boolean fillRect = i >= levelStart && i < litLedCount;
            // Danger is tested first, so it wins wherever both thresholds apply.
            if (dangerLedIndex >= 0 && i >= dangerLedIndex) {
                paint.setColor(ContextCompat.getColor(getContext(), dangerColor));
            }
            else if (warningLedIndex >= 0 && i >= warningLedIndex) {
                paint.setColor(ContextCompat.getColor(getContext(), warningColor));
            }
            paint.setAlpha(fillRect ? 255 : 51);
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the minimum dB Level at which LEDs will turn red.
     *
     * @param dangerThreshold The danger threshold.
     */
    public void setDangerThreshold(float dangerThreshold) {
        this.dangerThreshold = dangerThreshold;

        float dbPerLed = (maxLevel - minLevel) / numLeds;
        // A NaN threshold gives -1, which disables the red colouring.
        dangerLedIndex = Float.isNaN(this.dangerThreshold) ? -1 : ((int)(numLeds - ((maxLevel - this.dangerThreshold) / dbPerLed)));
        invalidate();
        requestLayout();
    }

    /**
     * Sets the current level in dB.
     *
     * @param newLevel The current level.
     */
    public void setLevel(float newLevel) {
        level = newLevel;
        boolean redraw = false;
        // This also holds for a NaN level, so no LED lights.
        int newLevelStart = !(level > minLevel) ? numLeds : 0;
        if (newLevelStart != levelStart) {
            levelStart = newLevelStart;
            redraw = true;
        }
        // For example, -24 dB gives (24 / 50) * 25 = 12 LEDs. Above maxLevel the count exceeds
        // numLeds, but the draw loop stops at numLeds.
        int newLitLedCount = (int)((level - minLevel) / (maxLevel - minLevel) * numLeds);
        if (newLitLedCount != litLedCount) {
            litLedCount = newLitLedCount;
            redraw = true;
        }
        // The view redraws only when the lit range changes, not on every level update.
        if (redraw) {
            invalidate();
            requestLayout();
        }
    }

    /**
     * Sets the number of LEDs.
     *
     * @param numLeds The number of LEDs.
     */
    public void setNumLeds(int numLeds) {
        // Warning and danger LED indices are placed again for the new count.
        this.numLeds = numLeds;
        setWarningThreshold(warningThreshold);
        setDangerThreshold(dangerThreshold);
        invalidate();
        requestLayout();
    }

    /**
     * Sets the orientation of the LEDs.
     *
     * @param orientation The orientation.
     */
    public void setOrientation(Orientation orientation) {
        // No invalidate here, so the change shows at the next draw.
        this.orientation = orientation;
    }

    /**
     * Sets the minimum dB Level at which LEDs will turn yellow.
     *
     * @param warningThreshold The warning threshold.
     */
    public void setWarningThreshold(float warningThreshold) {
        this.warningThreshold = warningThreshold;

        float dbPerLed = (maxLevel - minLevel) / numLeds;
        warningLedIndex = Float.isNaN(this.warningThreshold) ? -1 : ((int)(numLeds - ((maxLevel - this.warningThreshold) / dbPerLed)));
        invalidate();
        requestLayout();
    }
}
