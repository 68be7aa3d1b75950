/*
 * Checks three things. It checks how Html69927's WebViewClient treats intent: links and links it
 * cannot open, and the text UrlHelper makes from URLs. It also checks the message Email12000 gives
 * when no mail app is found. follow hands a URL to shouldOverrideUrlLoading, as the WebView would,
 * and returns the answer.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UrlRulesTest {

    private static boolean follow(Activity activity, String url) {
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void intentLinksStartTheirIntentOrNameTheFailedTarget() {
        Activity activity = Robolectric.buildActivity(Html69927.class).setup().get();

        assertTrue(follow(activity, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.scanner", scan.getPackage());
        assertEquals("zxing://scan/", scan.getDataString());
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A link that names a class of its own reaches only what a browser may open.
        assertTrue(follow(activity, "intent:#Intent;component=com.example.scanner/.ScanActivity;end"));
        // The component named in the link is dropped, so the started intent has no explicit
        // target.
        assertNull(shadowOf(activity).getNextStartedActivity().getComponent());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(activity, "andromo://page/x"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "page/x"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void displayTextOfUrls() {
        // The scheme is dropped; for an intent URI only host and path are kept, and the #Intent
        // fragment is dropped.
        assertEquals("example.com/a", UrlHelper.getDisplayUrl(Uri.parse("https://example.com/a")));
        assertEquals("scan/", UrlHelper.getDisplayUrl(Uri.parse("intent://scan/#Intent;scheme=zxing;end")));
        assertEquals("example.com/short", UrlHelper.formatForDisplay("example.com/short"));
        // This 53-character URL must come back as exactly 40 characters ending in "...", while
        // short text is returned unchanged.
        String shortened = UrlHelper.formatForDisplay("example.com/a/very/long/path/that/goes/on/and/on.html");
        assertEquals(40, shortened.length());
        assertTrue(shortened.endsWith("..."));
        assertFalse(UrlHelper.isIntentUri(Uri.parse("http://example.com/")));
    }

    @Test
    public void mailWithoutMailAppShowsMessage() {
        Activity activity = Robolectric.buildActivity(Html69927.class).setup().get();
        // No activity is registered for mail, so Email12000's intent finds no handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        new Email12000().runIntent(activity);

        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }
}
