/*
 * A virtual stick: a base circle and a knob that follows the finger inside it. Reports the knob's
 * angle (degrees 0-359, counter-clockwise from the right, so up is 90) and strength (0-100, its
 * distance from the centre as a percentage of the radius) to an OnMoveListener as it moves. With
 * auto re-centre the knob goes back to the centre on release; without it, it stays where it was
 * left (the throttle stick). A fixed centre stays in the middle of the view; otherwise the centre
 * moves to where the finger goes down.
 */
package com.gallalio.android.m11updater;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RCJoystickView extends View {

    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float centerX, centerY, knobX, knobY, radius;
    private boolean fixedCenter = true;
    private boolean autoReCenter = true;
    private OnMoveListener moveListener;

    public RCJoystickView(Context context) {
        this(context, null);
    }

    public RCJoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.LTGRAY);
        knobPaint.setColor(Color.rgb(0x1E, 0x5A, 0xA8));
    }

    public void setOnMoveListener(OnMoveListener listener) {
        moveListener = listener;
    }

    public void setFixedCenter(boolean fixedCenter) {
        this.fixedCenter = fixedCenter;
    }

    public void setAutoReCenterButton(boolean autoReCenter) {
        this.autoReCenter = autoReCenter;
    }

    public int getAngle() {
        final double angle = Math.toDegrees(Math.atan2(centerY - knobY, knobX - centerX));
        return ((int) angle + 360) % 360;
    }

    public int getStrength() {
        if (radius <= 0) return 0;
        return (int) (100 * Math.hypot(knobX - centerX, knobY - centerY) / radius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        radius = Math.min(w, h) * 0.4f;
        centerX = knobX = w / 2f;
        centerY = knobY = h / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, basePaint);
        canvas.drawCircle(knobX, knobY, radius * 0.35f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!fixedCenter) {
                    centerX = knobX = event.getX();
                    centerY = knobY = event.getY();
                }
                // fall through: the knob goes to the finger
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - centerX, dy = event.getY() - centerY;
                final double distance = Math.hypot(dx, dy);
                if (distance > radius) {
                    dx *= radius / distance;
                    dy *= radius / distance;
                }
                knobX = centerX + dx;
                knobY = centerY + dy;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!autoReCenter) return true;
                knobX = centerX;
                knobY = centerY;
                break;
            default:
                return true;
        }
        invalidate();
        if (moveListener != null) moveListener.onMove(getAngle(), getStrength());
        return true;
    }
}
