/*
 * Stand-in for MultiSlider (io.apptik.widget): the served 1.2 lacks SimpleChangeListener. A range
 * view with two thumbs between min and max; dragging a thumb moves its value within the range (not
 * past the other thumb) and tells the listener.
 */
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MultiSlider extends View {
    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public static class SimpleChangeListener implements OnThumbValueChangeListener {
        @Override
        public void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value) {
        }
    }

    public class Thumb {
        int value;

        public int getValue() {
            return value;
        }
    }

    private final Thumb[] thumbs = {new Thumb(), new Thumb()};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int min = 0, max = 100;
    private Thumb dragged;
    private OnThumbValueChangeListener listener;

    /**
     * Attributes reach only View in this stub, so it always has two thumbs and the range 0 to 100
     * drawn as a fixed-colour line and circles, while the library reads thumb count, range and
     * drawables from the layout.
     */
    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbs[1].value = max;
        paint.setColor(0xFF3F51B5);
        paint.setStrokeWidth(6);
    }

    public Thumb getThumb(int index) {
        return thumbs[index];
    }

    public void setMin(int min, boolean adjustThumbs) {
        this.min = min;
        if (adjustThumbs) for (Thumb thumb : thumbs) thumb.value = Math.max(thumb.value, min);
        invalidate();
    }

    public void setMax(int max, boolean adjustThumbs) {
        this.max = max;
        if (adjustThumbs) for (Thumb thumb : thumbs) thumb.value = Math.min(thumb.value, max);
        invalidate();
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    private float xOf(int value) {
        int pad = getHeight() / 2, span = Math.max(max - min, 1);
        return pad + (getWidth() - 2f * pad) * (value - min) / span;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        for (Thumb thumb : thumbs) canvas.drawCircle(xOf(thumb.value), y, y / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragged = Math.abs(x - xOf(thumbs[0].value)) <= Math.abs(x - xOf(thumbs[1].value)) ? thumbs[0] : thumbs[1];
        }
        if (dragged == null) return false;
        int pad = getHeight() / 2;
        float fraction = (x - pad) / Math.max(getWidth() - 2f * pad, 1);
        int value = Math.round(min + fraction * (max - min));
        int index = dragged == thumbs[0] ? 0 : 1;
        value = index == 0 ? Math.max(min, Math.min(value, thumbs[1].value)) : Math.min(max, Math.max(value, thumbs[0].value));
        if (value != dragged.value) {
            dragged.value = value;
            invalidate();
            if (listener != null) listener.onValueChanged(this, dragged, index, value);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) dragged = null;
        return true;
    }
}
