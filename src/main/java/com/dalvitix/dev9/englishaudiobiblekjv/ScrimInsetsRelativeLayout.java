/*
 * A relative layout that stores the system window insets it is given and paints the
 * insetForeground drawable over the four inset strips along its edges. The drawable is read from
 * the ScrimInsetsFrameLayout styleable, and drawing stays disabled until fitSystemWindows supplies
 * insets and finds a drawable. That call then schedules a redraw, and draw paints the strips over
 * the children. The drawable's callback is bound only while the view is attached.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // This reuses the ScrimInsetsFrameLayout styleable and its insetForeground attribute.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        scrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        // Drawing is left off because no insets are known yet.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy of the insets is kept. Drawing is turned on only when a drawable exists, and
        // returning true consumes the insets so children do not get them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn before the strips, so the strips cover them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // The scroll offset is undone so the strips stay at the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The callback lets drawable changes invalidate this view, and it is removed on detach
            // so the detached view is not referenced.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) { this.insetsCallback = insetsCallback; }

    public static interface InsetsCallback {
    }
}
