/*
 * Keeps an absolute range and a selected sub-range in ms as ints, and maps them to pixels with
 * valueToX and xToValue over a track inset by the thumb radius on each side. A touch picks a thumb
 * on down, moves it through the setters on each move, and reports only on up or cancel; values set
 * from code are never reported.
 */
package mobi.oblenex.ridat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.convert.util.MediaUtils;
import audiomixer.cutvideo.videotomp3.add_music.R;

/**
 * A bar with two thumbs that select a range of Integer values (ms). The listener hears the new
 * range when a drag ends.
 */
public class RangeSeekBar extends View {
    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer minValue, Integer maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int absoluteMin = 0;
    private int absoluteMax = 100;
    private int selectedMin = 0;
    private int selectedMax = 100;
    /**
     * Null while no drag is in progress, true for the min thumb and false for the max; move and up
     * events without a preceding down are ignored.
     */
    private Boolean draggingMin;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = ViewUtils.dpToPx(context, 10);
        paint.setTextSize(ViewUtils.dpToPx(context, 12));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * A max below min collapses the range to min, and the current selection is clamped into the
     * new range. Example: the default selection 0..100 stays 0..100 after setRangeValues(0,
     * 60000), so callers set the selected values after the range.
     */
    public void setRangeValues(Integer min, Integer max) {
        absoluteMin = min;
        absoluteMax = Math.max(min, max);
        selectedMin = clamp(selectedMin);
        selectedMax = clamp(selectedMax);
        invalidate();
    }

    public void setSelectedMinValue(Integer value) {
        // Also capped at selectedMax so the thumbs never cross; the max setter likewise floors at
        // selectedMin.
        selectedMin = Math.min(clamp(value), selectedMax);
        invalidate();
    }

    public void setSelectedMaxValue(Integer value) {
        selectedMax = Math.max(clamp(value), selectedMin);
        invalidate();
    }

    public Integer getSelectedMinValue() {
        return selectedMin;
    }

    public Integer getSelectedMaxValue() {
        return selectedMax;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private int clamp(int value) {
        return Math.max(absoluteMin, Math.min(absoluteMax, value));
    }

    private float valueToX(int value) {
        // Example: width 300 px, radius 30 px and range 0..10000 put value 5000 at 30 + 0.5 * 240
        // = 150. A zero range puts every value at the left end.
        float width = getWidth() - 2 * thumbRadius;
        float range = absoluteMax - absoluteMin;
        return thumbRadius + (range == 0 ? 0 : (value - absoluteMin) / range * width);
    }

    private int xToValue(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // The inverse of valueToX, rounded; touches left or right of the track give fractions
        // outside 0..1 and are clamped to the ends. Before layout the width is not positive and
        // every x maps to absoluteMin.
        float fraction = width <= 0 ? 0 : (x - thumbRadius) / width;
        return clamp(Math.round(absoluteMin + fraction * (absoluteMax - absoluteMin)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line sits at 60% of the height, leaving room above the thumbs for the time labels.
        float y = getHeight() * 0.6f;
        int accent = ContextCompat.getColor(getContext(), R.color.colorAccent);
        paint.setColor(Color.GRAY);
        canvas.drawRect(thumbRadius, y - 2, getWidth() - thumbRadius, y + 2, paint);
        paint.setColor(accent);
        canvas.drawRect(valueToX(selectedMin), y - 3, valueToX(selectedMax), y + 3, paint);
        canvas.drawCircle(valueToX(selectedMin), y, thumbRadius, paint);
        canvas.drawCircle(valueToX(selectedMax), y, thumbRadius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(MediaUtils.formatTime(selectedMin), valueToX(selectedMin), y - thumbRadius - 4, paint);
        canvas.drawText(MediaUtils.formatTime(selectedMax), valueToX(selectedMax), y - thumbRadius - 4, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie the one that can move toward the touch.
                float toMin = Math.abs(x - valueToX(selectedMin));
                float toMax = Math.abs(x - valueToX(selectedMax));
                // Tie example: with both thumbs at 150 px, a touch at 120 takes the min thumb and
                // a touch at 180 takes the max.
                draggingMin = toMin < toMax || (toMin == toMax && x < valueToX(selectedMin));
                // Stops a parent, such as a swiping pager, from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingMin == null) return false;
                if (draggingMin) {
                    setSelectedMinValue(xToValue(x));
                } else {
                    setSelectedMaxValue(xToValue(x));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggingMin == null) return false;
                // Resetting here makes later moves ignored until a new down.
                draggingMin = null;
                if (listener != null) listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax);
                return true;
            default:
                return false;
        }
    }
}
