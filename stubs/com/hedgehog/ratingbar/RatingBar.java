// Stand-in for hedgehog's star rating bar (com.hedgehog.ratingbar:RatingBar): five stars drawn on
// a canvas, filled up to the rating (fractions fill part of a star). Tapping a star sets the
// rating to that star and tells the listener. It declares no XML attributes.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RatingBar extends View {
    private static final int STARS = 5;
    private static final float STAR_DP = 24f;

    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;
    private OnRatingChangeListener listener;

    public interface OnRatingChangeListener {
        void onRatingChange(float rating);
    }

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colours are fixed here, whereas the library shows its stars as images that the
        // layout can set.
        emptyPaint.setColor(Color.LTGRAY);
        fullPaint.setColor(Color.rgb(255, 193, 7));
        setClickable(true);
    }

    /** Sets the rating, 0 to 5; it may hold a fraction. */
    public void setStar(float rating) {
        this.rating = Math.max(0f, Math.min(STARS, rating));
        invalidate();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(STAR_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(
                resolveSize(size * STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellWidth();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(cell, height);
        for (int i = 0; i < STARS; i++) {
            float left = getPaddingLeft() + i * cell + (cell - size) / 2;
            float top = getPaddingTop() + (height - size) / 2;
            makeStar(left, top, size);
            canvas.drawPath(star, emptyPaint);
            float fill = Math.max(0f, Math.min(1f, rating - i));
            if (fill > 0f) {
                canvas.save();
                canvas.clipRect(left, top, left + size * fill, top + size);
                canvas.drawPath(star, fullPaint);
                canvas.restore();
            }
        }
    }

    /** A tap on star n (1 to 5) sets the rating to n. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX() - getPaddingLeft();
            int tapped = (int) Math.ceil(x / cellWidth());
            setStar(Math.max(1, Math.min(STARS, tapped)));
            if (listener != null) {
                listener.onRatingChange(rating);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private float cellWidth() {
        return Math.max(1f, (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / STARS);
    }

    /** A five-pointed star in the square at (left, top) of the given side. */
    private void makeStar(float left, float top, float size) {
        star.reset();
        float cx = left + size / 2;
        float cy = top + size / 2;
        float outer = size / 2;
        float inner = outer * 0.4f;
        for (int p = 0; p < 10; p++) {
            double angle = Math.PI / 5 * p - Math.PI / 2;
            float r = p % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (p == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }
}
