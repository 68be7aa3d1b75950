package com.dalvitix.dev9.englishaudiobiblekjv;

import android.net.Uri;

/**
 * Prepares the uris of links that the web screens hand to other apps.
 */
public final class UriHelper {

    private UriHelper() {
    }

    /**
     * Returns the uri to send for the given link. The callers pass a number per kind of link
     * (5432 tel/sms/market, 5418 mailto/geo, 5383 vnd.youtube) whose meaning the code does not
     * show; the uri is returned unchanged.
     */
    public static Uri applyFlags(Uri uri, int flags) {
        return uri;
    }

    /** The uri an external app gets for a link: its scheme in lower case (Uri.normalizeScheme). */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
