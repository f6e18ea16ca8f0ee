/*
 * A custom view that draws one filled rectangle from the left, sized by progress over max. Each
 * setter stores its value and calls invalidate, so onDraw repaints with the new state.
 */
package com.drareza.mobiletoken.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The countdown bar of an account row. max and progress are milliseconds (the account period and
 * the time left); setInAlertMode() shows the alert colour near the end of a period, reset() the
 * normal one.
 */
public class ProgressBarView extends View {

    /**
     * Starts at 1 so the ratio is defined before setMax is called.
     */
    public long max = 1;
    public long progress;
    public boolean alert;
    private final Paint paint = new Paint();

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(long max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }

    public void reset() {
        alert = false;
        invalidate();
    }

    public void setInAlertMode() {
        alert = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(alert ? Color.RED : Color.rgb(0x33, 0x99, 0xcc));
        // The ratio is clamped to 0..1, and a max of 0 or less draws nothing. For example, 30000
        // ms left of a 40000 ms period fills 75% of the width.
        float part = max > 0 ? Math.max(0f, Math.min(1f, (float) progress / max)) : 0f;
        canvas.drawRect(0, 0, getWidth() * part, getHeight(), paint);
    }
}
