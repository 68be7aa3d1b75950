// Stand-in for the app's ad service (banner ads in R.id.contentAdLayout), which is not rebuilt:
// it only logs the calls and shows nothing.
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public final class AdManager
{
    private static final String TAG = "AdManager";

    private AdManager()
    {
    }

    /** Would load a banner ad into adLayout; shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout adLayout)
    {
        loadBanner(activity, adLayout, AdConfig.AdPlacement.BANNER);
    }

    /** Would load an ad of the given placement into adLayout; shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement)
    {
        Log.d(TAG, "no ad service: " + placement + " ad for " + activity.getClass().getSimpleName() + " not shown");
    }

    /** Would refresh the ads when a screen is shown again; does nothing. */
    public static void refresh()
    {
        Log.d(TAG, "no ad service: refresh ignored");
    }
}
