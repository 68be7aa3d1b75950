package com.dalvitix.dev9.englishaudiobiblekjv;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme: the style a theme attribute points to (such as
 * R.attr.toolbar_theme), a colour attribute (such as R.attr.colorPrimary), and the primary and
 * secondary text colours of a theme, used to tint the music controls.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * Returns the resource id the theme attribute attr refers to, e.g. the style set for
     * R.attr.toolbar_theme, or 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /**
     * Returns the colour of the theme attribute attr (a colour, or the default colour of a colour
     * state list), or 0 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr)
    {
        return getAttrColor(context, attr, 0);
    }

    /** Returns a context of the given theme (a style resource id) on top of the context's own. */
    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** Returns the primary text colour (android:textColorPrimary) of the context's theme. */
    public static int getPrimaryColor(Context themedContext)
    {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    /**
     * Returns the secondary text colour (android:textColorSecondary) of the context's theme, or
     * defaultColor when the theme does not set one.
     */
    public static int getSecondaryColor(Context themedContext, int defaultColor)
    {
        return getAttrColor(themedContext, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getAttrColor(Context context, int attr, int defaultColor)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return defaultColor;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        if (value.resourceId != 0)
            return ContextCompat.getColor(context, value.resourceId);
        return defaultColor;
    }
}
