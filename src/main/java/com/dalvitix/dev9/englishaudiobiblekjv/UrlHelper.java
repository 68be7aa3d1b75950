package com.dalvitix.dev9.englishaudiobiblekjv;

import android.net.Uri;

/**
 * Rules the web screens apply to the links of their pages.
 */
public final class UrlHelper {

    /** Longest text formatForDisplay leaves unshortened. */
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UrlHelper() {
    }

    /** True for links that describe an intent for another app (intent: and andromo: links). */
    public static boolean isIntentUri(Uri uri) {
        String scheme = uri.getScheme();
        return "intent".equalsIgnoreCase(scheme) || "andromo".equalsIgnoreCase(scheme);
    }

    /**
     * True for the app's own pages (file: urls such as file:///android_asset/...), which the
     * WebView loads itself even when other links open in external apps.
     */
    public static boolean isLocalUrl(Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /** The url as shown to the user: without "scheme://" and without an intent's "#Intent;" part. */
    public static String getDisplayUrl(Uri uri) {
        String url = uri.toString();
        int intentPart = url.indexOf("#Intent;");
        if (intentPart >= 0) {
            url = url.substring(0, intentPart);
        }
        int start = url.indexOf("://");
        return start >= 0 ? url.substring(start + 3) : url;
    }

    /** Shortens a display url to at most MAX_DISPLAY_LENGTH characters, ending in "...". */
    public static String formatForDisplay(String url) {
        if (url == null || url.length() <= MAX_DISPLAY_LENGTH) {
            return url;
        }
        return url.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }

    /** The tel: uri the dialer gets, made from the number of the link. */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
