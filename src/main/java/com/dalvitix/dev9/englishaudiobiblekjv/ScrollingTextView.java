/*
 * A text view that always reports itself focused and passes on only focus gains, so TextView
 * behaviour that checks focus, such as marquee scrolling, keeps running after the view loses
 * focus.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Focus losses are dropped, so TextView never reacts to losing focus.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losses of window focus are dropped in the same way.
        if (focused)
            super.onWindowFocusChanged(focused);
    }

    @Override
    public boolean isFocused() {
        // This always reports true, whatever the real focus state is.
        return true;
    }
}
