/*
 * Checks, under Robolectric, what ThemeUtils reads from a context wrapped in a given style. These
 * values are the app theme's primary colour, the toolbar overlay the theme points to, and the
 * primary and secondary colours that overlay resolves. It also checks that attributes a theme does
 * not set give 0.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest
{
    /**
     * Wraps the Robolectric application in a ContextThemeWrapper, so attribute lookups resolve
     * against the given style and not the application's own theme.
     */
    private static Context themed(int style)
    {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), style);
    }

    /** The app theme's toolbar theme gives the colours the music controls are tinted with. */
    @Test
    public void appThemeGivesColorPrimaryAndToolbarThemeColors()
    {
        Context context = themed(R.style.AppTheme);
        assertEquals(0xff3f51b5, ThemeUtils.getAttrColor(context, R.attr.colorPrimary));

        // The resource id read here is passed back into getThemedContext, so the colour lookups
        // below see the overlay's values on top of AppTheme.
        int toolbarTheme = ThemeUtils.getThemeResId(context, R.attr.toolbar_theme);
        assertEquals(android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
        Context toolbarContext = ThemeUtils.getThemedContext(context, toolbarTheme);
        assertEquals(0xffffffff, ThemeUtils.getPrimaryColor(toolbarContext));
        // The expected value differs from the 0xff000000 passed in, so the overlay's own secondary
        // colour is returned and not that argument.
        assertEquals(0xb3ffffff, ThemeUtils.getSecondaryColor(toolbarContext, 0xff000000));
    }

    /** The screens skip the theme colours when the attribute gives 0. */
    @Test
    public void unsetAttributesGiveZero()
    {
        // Theme_AppCompat_Light does not define the app's own toolbar_theme attribute, so both
        // lookups below must come back as 0 rather than fail.
        Context context = themed(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        assertEquals(0, ThemeUtils.getThemeResId(context, R.attr.toolbar_theme));
        assertEquals(0, ThemeUtils.getAttrColor(context, R.attr.toolbar_theme));
    }
}
