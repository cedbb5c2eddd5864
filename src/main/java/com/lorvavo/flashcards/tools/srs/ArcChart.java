/*
 * Draws a ring chart inside a square of side 2 × radius, with the view's text centred on it. Each
 * entry of values is a fraction of a full turn and becomes a slice, starting from the top and
 * going clockwise. A light centre disc then covers the middle of the pie so only an outer ring
 * shows. The slices and disc are drawn transparent unless setCanDraw(true) has been called. With
 * hideEmpty they also stay transparent when every entry from index 2 on is zero.
 */
package com.lorvavo.flashcards.tools.srs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.TextView;

public class ArcChart extends TextView {

    private boolean hideEmpty = true;
    private boolean canDraw = false;
    private float radius;
    /**
     * Must have at most six entries, because each index also selects a row of COLORS.
     */
    private float[] values = {0, 0, 0, 0, 0, 0};
    /**
     * Row 0 is light grey, and rows 1 to 5 have the same RGB as
     * MGFConfidence.getColorForConfidence levels 0 to 4.
     */
    private final int[][] COLORS = {{216, 216, 216}, {255, 0, 0}, {255, 153, 0}, {251, 255, 0}, {51, 255, 0}, {51, 133, 255}};
    private int alpha = 255;

    public ArcChart(Context context) {
        super(context);
    }

    public ArcChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onDraw(@NonNull Canvas canvas) {

        alpha = canDraw ? 255 : 0;

        if (hideEmpty && canDraw) {
            alpha = 0;
            // Counts only indexes 2 and up, so a chart that holds values only in slots 0 and 1
            // still counts as empty.
            for (int j = 2; j < values.length; j++) {
                if (values[j] > 0) {
                    alpha = 255;
                }
                if (alpha > 0) {
                    break;
                }
            }
        }

        float startPoint = -90;
        // These work out to a box from (0, 0) to (2r, 2r), so the circle's centre is at (radius,
        // radius).
        float left = (radius) - (radius);
        float top = (radius) - (radius);
        float right = (radius) + (radius);
        float bottom = (radius) + (radius);
        RectF rec = new RectF(left, top, right, bottom);

        Paint p = new Paint();
        float value;
        for (int i = values.length - 1; i > -1; i--) {
            // Turns the fraction into degrees rounded to two decimals: 0.25 × 36000 = 9000, then
            // 9000 / 100 = 90 degrees.
            value = (float) Math.round(values[i] * 360 * 100) / 100;
            p.setARGB(alpha, COLORS[i][0], COLORS[i][1], COLORS[i][2]);
            canvas.drawArc(rec, startPoint, value, true, p);
            startPoint = startPoint + value;
        }

        p.setColor(Color.argb(alpha, 243, 243, 243));
        // Leaves a ring that is 15% of the radius but never thinner than 8 px; with radius 40,
        // 0.15 × 40 = 6, so the ring is 8 and the disc radius 32.
        canvas.drawCircle((radius), (radius), (radius) - Math.max((radius) * 0.15f, 8), p);

        // The label is opaque grey whatever alpha is, so it shows even when the chart is hidden.
        p.setColor(Color.GRAY);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(((radius) * 2) / 3);
        // Puts the baseline a fifth of the radius below the centre, so the text sits roughly
        // centred vertically.
        canvas.drawText(getText().toString(), radius, ((radius) / 5) + radius, p);
    }


    public void setRadius(float radius) {
        this.radius = radius;
    }


    /**
     * Keeps the caller's array itself rather than a copy, so later changes to that array show on
     * the next draw.
     */
    public void setValues(float[] values) {
        this.values = values;
    }

    public float[] getValues() {
        return values;
    }

    public void setHideEmpty(boolean hideEmpty) {
        this.hideEmpty = hideEmpty;
    }

    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
    }
}
