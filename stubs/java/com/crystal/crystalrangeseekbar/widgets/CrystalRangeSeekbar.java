// Stand-in for the crystal range seekbar's CrystalRangeSeekbar (com.crystal:crystalrangeseekbar is
// not served here): a two-thumb slider over whole numbers. The bar runs from the layout's
// app:min_value to app:max_value when given (default 0 to 100). apply() shows the start values and
// tells both listeners; dragging a thumb tells the change listener, letting go the final-value one.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {

    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private final float minValue;
    private final float maxValue;
    private float minStartValue;
    private float maxStartValue;
    private float gap;
    private float selectedMin;
    private float selectedMax;
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only app:min_value and app:max_value are read from the layout. The library's other
        // attributes, such as its bar and thumb colors, are ignored here, and the bar and thumbs
        // are always drawn in fixed grays.
        minValue = attrs == null ? 0 : attrs.getAttributeFloatValue(APP_NS, "min_value", 0);
        maxValue = attrs == null ? 100 : attrs.getAttributeFloatValue(APP_NS, "max_value", 100);
        minStartValue = minValue;
        maxStartValue = maxValue;
        selectedMin = minValue;
        selectedMax = maxValue;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    // The least distance between the two thumbs while dragging.
    public CrystalRangeSeekbar setGap(float value) {
        gap = value;
        return this;
    }

    public void apply() {
        selectedMin = clamp(Math.min(minStartValue, maxStartValue), minValue, maxValue);
        selectedMax = clamp(Math.max(minStartValue, maxStartValue), minValue, maxValue);
        invalidate();
        notifyChanged();
        notifyFinal();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getBarWidth() <= 0) {
            return false;
        }
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingMin = Math.abs(value - selectedMin) <= Math.abs(value - selectedMax)
                        && !(selectedMin == selectedMax && value > selectedMax);
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(value);
                return true;
            case MotionEvent.ACTION_UP:
                moveTo(value);
                notifyFinal();
                return true;
            case MotionEvent.ACTION_CANCEL:
                notifyFinal();
                return true;
            default:
                return false;
        }
    }

    private void moveTo(float value) {
        value = Math.round(value);
        if (draggingMin) {
            value = clamp(value, minValue, Math.max(minValue, selectedMax - gap));
            if (value == selectedMin) {
                return;
            }
            selectedMin = value;
        } else {
            value = clamp(value, Math.min(maxValue, selectedMin + gap), maxValue);
            if (value == selectedMax) {
                return;
            }
            selectedMax = value;
        }
        invalidate();
        notifyChanged();
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.valueChanged(Math.round(selectedMin), Math.round(selectedMax));
        }
    }

    private void notifyFinal() {
        if (finalValueListener != null) {
            finalValueListener.finalValue(Math.round(selectedMin), Math.round(selectedMax));
        }
    }

    private float thumbRadius() {
        return 10 * getResources().getDisplayMetrics().density;
    }

    private float getBarWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius();
    }

    private float valueAt(float x) {
        float fraction = (x - getPaddingLeft() - thumbRadius()) / getBarWidth();
        return minValue + clamp(fraction, 0, 1) * (maxValue - minValue);
    }

    private float xOf(float value) {
        float range = maxValue - minValue;
        float fraction = range <= 0 ? 0 : (value - minValue) / range;
        return getPaddingLeft() + thumbRadius() + fraction * getBarWidth();
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = thumbRadius();
        paint.setStrokeWidth(radius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(minValue), y, xOf(maxValue), y, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(xOf(selectedMin), y, xOf(selectedMax), y, paint);
        canvas.drawCircle(xOf(selectedMin), y, radius, paint);
        canvas.drawCircle(xOf(selectedMax), y, radius, paint);
    }
}
