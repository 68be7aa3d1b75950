/*
 * Shows web content in a WebView screen and hands links the WebView should not load to other apps.
 * onCreate configures the WebView and picks the first page: an asset path from a navigation extra,
 * then saved state, then a URL from a string resource. BrowserViewClient tracks the page being
 * shown in currentUrl for Refresh and the error dialog's Retry, and tracks the last routed link in
 * lastUrl so a later about:blank load can replay it. BrowserChromeClient answers location prompts,
 * parking the WebView's callback until onRequestPermissionsResult or a rationale dialog settles
 * it. The lifecycle methods pause and resume the WebView and cookie syncing and keep isResumed,
 * which decides whether the error dialog may appear.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook37155
    extends AndromoActivity {

    /**
     * Fine and coarse location are asked for together under request code 1, the same code
     * onRequestPermissionsResult checks before answering a pending location prompt.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * One static helper shared by every instance; isHelperEnabled queries it with "none".
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    int pendingIndex = -1;
    private int lastIndex = -1;

    WebView webView;
    /**
     * Stays false in the shown code, so sms and smsto links go to startIntentFromUri and the
     * branch that opens other links in an outside browser is not reached.
     */
    private boolean openLinksExternally = false;
    /**
     * Last URL that started loading other than about:blank. It decides whether a load error
     * belongs to the page itself, and it is what Retry and Refresh load again.
     */
    private String currentUrl;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built during a load can still
     * show the loading state.
     */
    private boolean isPageLoading = false;
    /**
     * True only between onResume and onPause; handleLoadError shows its dialog only while this is
     * set.
     */
    private boolean isResumed;

    /**
     * While false, WebView geolocation is not switched on and every location prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's location callback and origin while a permission request or rationale
     * dialog is open, because the answer arrives later in another callback.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected final String getActivityType() {
        return "Website";
    }

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook37155_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Facebook37155_activity_title);

        // Creates the cookie sync singleton that onPageFinished, onPause and onResume reach
        // through getInstance, which fails if no instance was created first.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new BrowserChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new BrowserViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, compatibility mode lets a secure page load some insecure resources,
        // and cookies set by other sites are accepted in this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is only set on platform versions newer than Eclair MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom stays available while the on-screen zoom buttons are hidden; overview mode
        // with a wide viewport shows pages zoomed out to their full width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; another app is asked to view the URL with its
        // MIME type, and if none handles that type the bare URL is opened through
        // IntentUtils.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String startupPage = "";

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            startupPage = launchIntent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.NAVIGATION_PAGE");
        }

        // getStringExtra gives null when the extra is absent, so both null and empty fall through.
        if (startupPage != null && !startupPage.equals("")) {
            // The page to display is sent in through a navigation parameter.
            String assetUrl = "file:///android_asset/Facebook37155" + startupPage;
            webView.loadUrl(assetUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // Load webview content
            webView.loadUrl(getString(R.string.Facebook37155_webview_content));
        }

        // Puts a banner ad in contentAdLayout; refreshAds loads it again later.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);

    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; if the method is missing
     * or the call fails, nothing happens and nothing is reported.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (InvocationTargetException ignored) {
                // do nothing on errors
            } catch (IllegalAccessException ignored) {
                // do nothing on errors
            } catch (NoSuchMethodException ignored) {
                // do nothing on errors
            }
        }
    }

    private final class BrowserChromeClient
        extends WebChromeClient {

        BrowserChromeClient() {}

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // When both permissions are already held, access is granted at once; the last
                // argument false means the WebView does not remember the grant for the origin.
                if (ContextCompat.checkSelfPermission(Facebook37155.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Facebook37155.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Geolocation permissions have already been granted
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The rationale dialog is skipped unless the platform asks for a rationale for
                    // at least one of the two permissions.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook37155.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook37155.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Request the required location permissions without displaying a rationale explanation
                        ActivityCompat.requestPermissions(Facebook37155.this, locationPermissions, 1);
                    } else {
                        // Display a rationale for the required location permission before requesting the permission
                        final String message = getString(R.string.location_permission_request);

                        // OK goes on to the system permission request, while Cancel denies the
                        // pending prompt.
                        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK clicked
                                        ActivityCompat.requestPermissions(Facebook37155.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel clicked
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or a tap outside also denies, so the
                        // WebView still gets an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Facebook37155.this);
                        alertDialog
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, buttonHandler)
                            .setNegativeButton(android.R.string.cancel, buttonHandler)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    private final class BrowserViewClient
        extends WebViewClient {

        /**
         * Last URL routed through handleUrlScheme or the intent helpers; an about:blank load
         * replays it.
         */
        String lastUrl = "";

        BrowserViewClient() {}

        /**
         * Only a failure of currentUrl counts; failures of other URLs are ignored. The page is
         * swapped for about:blank, which onPageStarted does not record, so currentUrl keeps the
         * failing address for Retry.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            // If the error occurred with the current content then report the error
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (isResumed && !isFinishing()) {
                    // Only show the dialog while the activity is resumed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook37155.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * about:blank is skipped so currentUrl keeps the last real page; the refresh item shows
         * its loading state until onPageFinished.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank"))
                currentUrl = url;
            isPageLoading = true;
            disableRefreshItem();
        }

        /**
         * Newer form of the error callback, where the failing URL comes from the request.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * Collapses the refresh action view, writes cookies to storage, and after an about:blank
         * load clears history, so onKeyDown's back handling has no earlier entry to return to.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            isPageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * A null or empty URL is consumed and nothing loads; any other URL goes through
         * handleUrlScheme.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (null != url && !url.equals("")) {
                return handleUrlScheme(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Stores the URI in lastUrl before starting the activity, so about:blank can replay it
         * even if the start fails. Any exception shows the given message unless its id is 0, and
         * the result reports whether the activity started.
         */
        private boolean launchIntent(String action, Uri uri, int failMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                if (failMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Builds the activity intent for a message link with IntentUtils.createMessageIntent and
         * the link's scheme; a failure shows the generic no-app message.
         */
        private boolean startIntentFromUri(Uri uri, String urlScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createMessageIntent(uri, urlScheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                final int failMessageId = R.string.no_app_found_to_open_url;
                Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returning true means the WebView loads nothing itself, and false means it loads the URL.
         * Checks run in order: intent URIs, tel, sms and smsto, mailto, geo, market, vnd.youtube,
         * then the outside-browser branch, the asset URL, the about:blank replay, and finally a
         * normal load. Every branch that hands a link to an app returns true, even if the launch
         * failed.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // An intent URI is passed to IntentUtils.openIntentUri, and a failure shows the URL in
            // display form.
            if (UrlHelper.isIntentUri(uri)) {
                // Show an error if the link could not be opened.
                if (!IntentUtils.openIntentUri(Facebook37155.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                final int failMessageId = R.string.dialer_not_available;

                // A tel link becomes a dial URI, and ACTION_DIAL opens the dialer with the number
                // filled in without placing the call.
                uri = UriHelper.applyFlags(UrlHelper.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, uri, failMessageId);
                return true;
            } else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriHelper.applyFlags(uri, 5432);
                startIntentFromUri(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                final int failMessageId = R.string.no_email_clients_configured;

                uri = UriHelper.applyFlags(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, failMessageId);
                return true;
            } else if ("geo".equals(scheme)) {
                final int failMessageId = R.string.no_app_found_to_open_map_location;

                uri = UriHelper.applyFlags(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, failMessageId);
                return true;
            } else if ("market".equals(scheme)) {
                final int failMessageId = R.string.no_app_found_to_open_market_link;

                uri = UriHelper.applyFlags(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, uri, failMessageId);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                final int failMessageId = R.string.no_app_found_to_open_url;

                uri = UriHelper.applyFlags(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, uri, failMessageId);
                return true;
            } else if (openLinksExternally) {
                String mappedUrl = null;
                Uri externalUri = null;

                try {
                    if (UrlHelper.isLocalUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = UriHelper.toExternalUri(uri);
                    mappedUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), mappedUrl);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = mappedUrl;
                    return true;
                } catch (Exception ex) {
                    // Fall through and report the failure below
                }

                // Reached only when mapping or opening threw something other than
                // ActivityNotFoundException. The message shows the original URL if it is local,
                // else the mapped one if mapping got that far, else the original.
                if (UrlHelper.isLocalUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.formatForDisplay(UrlHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = mappedUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let the WebView load this URL itself
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                boolean isScheme = false;
                /* If the last URL used one of the handled schemes, handle it again;
                   otherwise reload the last URL.
                 */

                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    // Check whether the last URL used one of the handled schemes
                    String lastScheme = lastUri.getScheme();
                    isScheme = (
                        "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)
                    );
                }

                if (isScheme) {
                    handleUrlScheme(view, lastUri);
                } else {
                    // Load the last URL that was loaded
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Any other URL is recorded and left for the WebView to load itself.
            lastUrl = url;
            return false;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's back-forward list into the bundle, which onCreate restores only when
        // no navigation extra was given.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a request made with code 1 while a prompt is pending answers the WebView; anything
        // else goes to the base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean permissionsGranted = true;

            // An empty result array means the request was interrupted and counts as a denial;
            // otherwise one denied entry is enough. For example, grantResults of [granted, denied]
            // leaves permissionsGranted false, and the labelled break stops at the first denial.
            if (grantResults.length > 0) {
                checkPermissionsLoop:
                {
                    for (int r : grantResults) {
                        if (r != PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = false;
                            break checkPermissionsLoop;
                        }
                    }
                }
            } else {
                permissionsGranted = false;
            }

            // The prompt is answered once and then cleared, so a later result with code 1 and
            // nothing pending goes to the base class.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Despite its name, this expands the refresh item's action view while a page loads;
     * onPageFinished collapses it again.
     */
    protected final void disableRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first; the activity handles it only when no page is
        // left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // The menu can be built after a load has started, so the loading state set by
        // onPageStarted is applied here too.
        if (isPageLoading)
            disableRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Refresh loads currentUrl rather than calling reload, so after an error has
                    // replaced the page with about:blank it returns to the failed page; reload is
                    // used only when no page has started yet.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; clearing isResumed keeps the error dialog
        // from opening while the screen is not in front.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing, and allows the error dialog
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        // After the base class refreshes its ads, the banner in contentAdLayout is loaded again.
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.BANNER
        );
    }
}
