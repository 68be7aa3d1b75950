// Stand-in for the ad service's configuration (ad placements), which is not rebuilt: it only
// names the placements the screens pass to AdManager.
package com.dalvitix.dev9.englishaudiobiblekjv;

public final class AdConfig
{
    private AdConfig()
    {
    }

    public enum AdPlacement
    {
        BANNER,
        CONTENT
    }
}
