// Stand-in for the RangeBar widget of com.appyvet.rangebar (Holly's stubs/, see README; not served
// by any registry here): a plain range bar with two pins on ticks from tickStart to tickEnd every
// tickInterval (attributes in stubs/android-res/values/attrs.xml). Dragging a pin, or
// setRangePinsByValue, moves it to a tick and tells the listener; the left pin never passes the right.
package com.appyvet.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A range bar stub with two pins on ticks from tickStart to tickEnd every tickInterval; the
 * defaults 0, 5 and 1 give tickCount = floor(5 + 1e-4) + 1 = 6. setRangePinsByValue rounds each
 * value to its nearest tick, clamps it, orders the pair and calls the listener even if nothing
 * moved. A touch down picks the nearer pin; MOVE and UP snap it to a tick without passing the
 * other pin and notify only on a change. It draws only a grey track, a coloured range line and two
 * circles.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private final float tickStart;
    private final float tickInterval;
    private final int tickCount;
    private int leftIndex;
    private int rightIndex;
    private boolean draggingLeft;
    private boolean dragging;
    private OnRangeBarChangeListener listener;
    private final float radius;
    private final int minHeight;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
        float start = a.getFloat(R.styleable.RangeBar_tickStart, 0);
        float end = a.getFloat(R.styleable.RangeBar_tickEnd, 5);
        float interval = a.getFloat(R.styleable.RangeBar_tickInterval, 1);
        a.recycle();
        tickStart = start;
        tickInterval = interval > 0 ? interval : 1;
        tickCount = Math.max(1, (int) Math.floor((end - start) / tickInterval + 1e-4f) + 1);
        leftIndex = 0;
        rightIndex = tickCount - 1;

        float density = getResources().getDisplayMetrics().density;
        radius = 10 * density;
        minHeight = (int) (48 * density);
        trackPaint.setColor(0xFFCCCCCC);
        trackPaint.setStrokeWidth(2 * density);
        rangePaint.setColor(0xFFE91E63);
        rangePaint.setStrokeWidth(3 * density);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /** Puts the pins on the ticks nearest the values (clamped to the tick range). */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int left = indexOf(leftPinValue);
        int right = indexOf(rightPinValue);
        setPins(Math.min(left, right), Math.max(left, right));
    }

    public String getLeftPinValue() {
        return label(leftIndex);
    }

    public String getRightPinValue() {
        return label(rightIndex);
    }

    private int indexOf(float value) {
        int index = Math.round((value - tickStart) / tickInterval);
        return Math.max(0, Math.min(tickCount - 1, index));
    }

    private String label(int index) {
        float value = tickStart + index * tickInterval;
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.valueOf(value);
    }

    private void setPins(int left, int right) {
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, getLeftPinValue(), getRightPinValue());
        }
    }

    private float barLeft() {
        return getPaddingLeft() + radius;
    }

    private float barRight() {
        return Math.max(barLeft(), getWidth() - getPaddingRight() - radius);
    }

    private float xOf(int index) {
        return tickCount == 1 ? barLeft() : barLeft() + index * (barRight() - barLeft()) / (tickCount - 1);
    }

    private int indexAt(float x) {
        if (tickCount == 1 || barRight() <= barLeft()) {
            return 0;
        }
        int index = Math.round((x - barLeft()) * (tickCount - 1) / (barRight() - barLeft()));
        return Math.max(0, Math.min(tickCount - 1, index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toLeft = Math.abs(x - xOf(leftIndex));
                float toRight = Math.abs(x - xOf(rightIndex));
                // Pins on the same tick: the side of the touch decides which one goes.
                draggingLeft = toLeft < toRight || (toLeft == toRight && x < xOf(leftIndex));
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return false;
                }
                int index = indexAt(x);
                if (draggingLeft && Math.min(index, rightIndex) != leftIndex) {
                    setPins(Math.min(index, rightIndex), rightIndex);
                } else if (!draggingLeft && Math.max(index, leftIndex) != rightIndex) {
                    setPins(leftIndex, Math.max(index, leftIndex));
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    dragging = false;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = minHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(barLeft(), y, barRight(), y, trackPaint);
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, rangePaint);
        canvas.drawCircle(xOf(leftIndex), y, radius, rangePaint);
        canvas.drawCircle(xOf(rightIndex), y, radius, rangePaint);
    }
}
