/*
 * Robolectric tests of the app's WebView screens. They check that each HTML screen loads the asset
 * page named in its string resource, and which links leave through intents and which stay in the
 * WebView. They also check that a failed load can be refreshed and that another screen loads the
 * URL in its string resource. follow passes a URL to the screen's WebViewClient and returns
 * whether the client took it over.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static WebView webViewOf(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    /** Follows a link of the page as the WebView does; returns true if the WebView must not load it. */
    private static boolean follow(Activity activity, String url) {
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void htmlPagesLoadTheirAssetPage() throws Exception {
        for (Class<? extends Activity> cls : new Class[] { Html69927.class, Html70040.class }) {
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            String name = cls.getSimpleName();
            // The resource name is the class's simple name plus "_webview_content", e.g.
            // Html70040_webview_content. If no such string exists, getIdentifier gives 0 and
            // getString fails the test.
            int content = activity.getResources().getIdentifier(name + "_webview_content", "string", activity.getPackageName());
            String url = activity.getString(content);

            assertEquals(url, shadowOf(webViewOf(activity)).getLastLoadedUrl());
            String prefix = "file:///android_asset/";
            assertTrue(url, url.startsWith(prefix + name + "/"));
            InputStream page = activity.getAssets().open(url.substring(prefix.length()));
            assertTrue(page.read() >= 0);
            page.close();
        }
    }

    @Test
    public void linksGoOutThroughIntents() {
        Activity activity = Robolectric.buildActivity(Html69927.class).setup().get();

        // Each link taken over returns true and starts one intent, read back in order by
        // getNextStartedActivity.
        assertTrue(follow(activity, "mailto:feedback@example.com?subject=Feedback"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:feedback@example.com?subject=Feedback", mail.getDataString());

        // A tel: link opens the dialer with ACTION_DIAL; it does not place the call.
        assertTrue(follow(activity, "tel:5550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        assertTrue(follow(activity, "market://details?id=a.b"));
        assertEquals("market://details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());

        // The query is split off: the number stays in the data, and the decoded body ("Hi%20there"
        // becomes "Hi there") goes to the sms_body extra.
        assertTrue(follow(activity, "smsto:5550100?body=Hi%20there"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550100", sms.getDataString());
        assertEquals("Hi there", sms.getStringExtra("sms_body"));

        // This page keeps web links in its WebView.
        assertFalse(follow(activity, "http://example.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Html70040 hands links out, but keeps its own pages.
        Activity help = Robolectric.buildActivity(Html70040.class).setup().get();
        assertTrue(follow(help, "HTTP://example.com/a"));
        Intent web = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com/a", web.getDataString());
        // Returning false lets the WebView load the screen's own asset page itself.
        assertFalse(follow(help, "file:///android_asset/Html70040/index.html"));
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void refreshReloadsThePageThatFailed() {
        Activity activity = Robolectric.buildActivity(Html70040.class).setup().get();
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String page = "file:///android_asset/Html70040/index.html";

        // The error follows onPageStarted for the same URL, as in a real load. The client then
        // loads about:blank in place of the error page.
        client.onPageStarted(webView, page, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        // Refresh must load the page that failed, not about:blank, which was the last URL loaded.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void facebookLoadsItsPageUrl() {
        // The page URL comes from this screen's string resource, just as for the HTML screens.
        Activity activity = Robolectric.buildActivity(Facebook37155.class).setup().get();
        ShadowWebView webView = shadowOf(webViewOf(activity));
        assertEquals(activity.getString(R.string.Facebook37155_webview_content), webView.getLastLoadedUrl());
    }
}
