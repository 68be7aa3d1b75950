/*
 * Shows HTML content in a WebView and sends links the WebView should not load itself to other apps
 * through intents. onCreate picks the first page in this order: an asset page named by the intent
 * extra, then the saved WebView state, then the default content URL from resources.
 * HtmlWebViewClient sets currentUrl, lastUrl and the loading flag. That flag drives the refresh
 * menu animation, and an error on the current page shows a Retry dialog. HtmlChromeClient answers
 * location prompts from pages, asking for runtime permissions with request code 1 and keeping the
 * pending callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it.
 * onResume and onPause forward to the WebView, start and stop cookie sync, and set resumed, which
 * decides whether the error dialog may be shown.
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

public class Html69927 extends AndromoActivity {
/**
 * Both location permissions are requested together under request code 1, and
 * onRequestPermissionsResult grants location only when every returned entry is granted.
 */
private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	WebView webView;

	/**
	 * Static, so one instance is shared by every instance of this activity.
	 */
	private static ActivityHelper helper = new ActivityHelper();

	int pageIndex = -1;

	// Actionbar refresh button
	MenuItem refreshMenuItem;

	// Url of the current page, loaded again on refresh
	private String currentUrl;
	private int lastIndex = -1;
	/**
	 * When true, sms and smsto links are no longer passed to a messaging app, and every other
	 * non-local URL outside the listed schemes is opened outside the WebView; it is false as
	 * initialized.
	 */
	private boolean externalSchemesEnabled = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still starts the refresh animation.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and
	 * onGeolocationPermissionsShowPrompt; while false, each location request from a page is denied
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * True from onResume until onPause; showErrorDialog returns without building a dialog while it
	 * is false.
	 */
	private boolean resumed;
	/**
	 * Pending answer for a page's location request, set together with geoOrigin before permissions
	 * are requested and cleared in onRequestPermissionsResult after it has been invoked.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	protected final boolean isHelperEnabled() {
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html69927_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the title of the activity
		setActivityTitle(R.string.Html69927_activity_title);

		// Initialize cookie manager
		CookieSyncManager.createInstance(this);

		// Initialize views
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are attached before any loadUrl call, so the first page's start, finish,
		// error, link and location events already go through them.
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets an HTTPS page load some HTTP subresources; these two calls
			// exist only from Lollipop, hence the version check.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Set the PluginState for API 8+
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		//Setup the zoom controls
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom works through the built-in controls while the on-screen zoom buttons stay
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		// Overview mode and wide viewport follow zoomEnabled, so a zoomable page opens zoomed out
		// to the width of the screen.
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// A download is handed to another app as ACTION_VIEW with the URL and MIME type;
				// if no activity takes that pair, IntentUtils.openUrl is tried with the bare URL.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";
		// Load the page from the intent, if available
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.NAVIGATION_PAGE");
		}
		// If no page exists in the intent, restore from savedInstanceState or load the default content
		if (page == null || page.equals("")) {
			if (savedInstanceState != null) {
				// Rebuilds the back/forward list stored by onSaveInstanceState.
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html69927_webview_content));
			}
		} else {
			// Prepend the asset location to the given page filename
			String url = "file:///android_asset/Html69927" + page;
			webView.loadUrl(url);
		}
		// refreshAds repeats this same call to reload the banner.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.BANNER);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView's navigation state so onCreate can restore it when the activity is
		// recreated without a page extra.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 1 is the request code used by HtmlChromeClient when it asks for location
		// permissions.
		switch (requestCode) {

		case 1: {
			// If the request is cancelled, the result array is empty
			if (geoCallback != null && geoOrigin != null) {
				// An empty array counts as denial, and so does any single entry that is not
				// granted: [GRANTED, DENIED] invokes the callback with false. retain is false, so
				// the origin's answer is not remembered.
				if (grantResults.length > 0) {
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							geoCallback.invoke(geoOrigin, false, false);
							geoCallback = null;
							geoOrigin = null;
							return;
						}
					}
					geoCallback.invoke(geoOrigin, true, false);
				} else {
					geoCallback.invoke(geoOrigin, false, false);
				}
				// Cleared so a later result cannot answer the same callback a second time.
				geoCallback = null;
				geoOrigin = null;
				return;
			}
		}
		default: {
			// No pending geolocation request, let the superclass handle it
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
	}

	/*
	 * Helper function for controlling the animation of the "refresh" menu item.
	 */
	protected final void startRefreshAnimation() {
		// refreshMenuItem stays null until onCreateOptionsMenu runs; a load that starts earlier
		// gets its animation when the menu is created, through the loading flag.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first, and the activity handles the key only when
		// there is nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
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
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// If the page is refreshing, animate the "refresh" menu item
		if (loading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// currentUrl is preferred to reload() because after an error the WebView shows
				// about:blank, while currentUrl still holds the failing page; onPageStarted never
				// stores about:blank.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			// The click is consumed even when webView is null.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView pauses its work through a call made by name; any lookup or invocation
		// failure is ignored, so the pause still completes.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.BANNER);
	}

	/*
	 * Calls the named no-argument WebView method (e.g. onPause/onResume) through reflection.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			Method method = null;
			try {
				// getMethod finds only public methods, inherited ones included; an exception
				// thrown inside the called method arrives as InvocationTargetException and is
				// ignored like the rest.
				method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			} catch (InvocationTargetException e) {
				// ignore
			}
		}
	}
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

private final class HtmlWebViewClient extends WebViewClient {
        /**
         * The URL this client last handled or decided on; the about:blank branch of
         * handleUrlScheme replays it. It starts empty.
         */
        String lastUrl = "";

        private void showErrorDialog(final WebView view, String url) {
            // Only failures of the current page start this path, so a failing image or script with
            // a different URL leaves the page as it is.
            if (currentUrl != null && currentUrl.equals(url)) {
                // The blank page replaces the error page whether or not the dialog is shown; Retry
                // reloads currentUrl, which still holds the failing page.
                view.loadUrl("about:blank");
                if (!resumed || isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(Html69927.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so after an error currentUrl keeps pointing at the page
            // to retry or refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            // Stop the animation
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Cookies are written out after each finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clears the back/forward list once the blank page has loaded, so canGoBack is
                // false and Back then goes to the activity.
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both onReceivedError overloads go to the same check, which compares the failing URL
            // with currentUrl.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView does not navigate, and it is still
            // stored in lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlScheme(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload takes its URL from the request, so both overloads route
            // links through handleUrlScheme in the same way.
            Uri uri = request.getUrl();
            return handleUrlScheme(view, uri);
        }

        /**
         * Starts an intent for the given url, showing the given message as a toast if no matching activity was found
         * and messageId is not 0.
         * 
         * @param action The action for the intent (e.g. Intent.ACTION_DIAL)
         * @param uri The url to open
         * @param messageId Id for the error message to be displayed if there wasn't an activity for the uri
         * @return True if the activity was started
         */
        private boolean startIntentWithFallback(String action, Uri uri, int messageId) {
            // lastUrl is set before the attempt, so the about:blank branch replays even a URL
            // whose intent failed.
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        private boolean openIntentForUri(Uri uri, String scheme) {
            // Used for sms and smsto links; IntentUtils.createMessageIntent builds the intent from
            // the URI and scheme, and a failure always shows the no-app toast.
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createMessageIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the URL was consumed (sent to another app, reported in a toast or
         * replayed) and false when the WebView should load it. Branches are tried in order, so an
         * sms link reaches the external branch only when externalSchemesEnabled is true.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlHelper.isIntentUri(uri)) {
                if (!IntentUtils.openIntentUri(Html69927.this, uri)) {
                    String name = UrlHelper.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, name), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Uri telUri = UriHelper.applyFlags(UrlHelper.toDialUri(uri), 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri nativeUri = UriHelper.applyFlags(uri, 5432);
                openIntentForUri(nativeUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailtoUri = UriHelper.applyFlags(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = UriHelper.applyFlags(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = UriHelper.applyFlags(uri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri marketUri = UriHelper.applyFlags(uri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemesEnabled) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UrlHelper.isLocalUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = UriHelper.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                }

                if (UrlHelper.isLocalUrl(uri)) {
                    String name = UrlHelper.formatForDisplay(UrlHelper.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, name), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (externalUri != null) {
                    String name = UrlHelper.getDisplayUrl(externalUri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, name), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                } else {
                    String name = UrlHelper.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, name), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let the WebView load the webkit asset root itself
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Navigating to about:blank handles the last url again
                Uri oldUri = Uri.parse(lastUrl);
                // A link to about:blank is never loaded. The last URL is replayed instead: one of
                // the listed intent schemes is routed through handleUrlScheme again, and any other
                // is loaded into the WebView.
                boolean wasHandled = false;
                if (oldUri != null) {
                    String oldScheme = oldUri.getScheme();
                    if ("andromo".equals(oldScheme) || "tel".equals(oldScheme) || "mailto".equals(oldScheme) || "geo".equals(oldScheme) || "market".equals(oldScheme) || "vnd.youtube".equals(oldScheme) || "sms".equals(oldScheme) || "smsto".equals(oldScheme)) {
                        wasHandled = true;
                    }
                }
                if (wasHandled) {
                    // Previous url was handled through intent
                    handleUrlScheme(view, oldUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Every remaining URL, such as http, https or file, is recorded and left to the
            // WebView.
            lastUrl = url;
            return false;
        }

    }

    private final class HtmlChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request gets twice the estimated size, so an estimate of 5 MB is granted
            // 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Location is granted only when both permissions are already held; retain false makes
            // the WebView ask again on the next request from the origin.
            if (ContextCompat.checkSelfPermission(Html69927.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Html69927.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // The callback and origin are stored before any dialog or request, so
            // onRequestPermissionsResult or the dialog listeners can answer them later.
            geoCallback = callback;
            geoOrigin = origin;
            // If either permission was denied before, an explanation dialog comes first: OK starts
            // the system request, while Cancel or dismissal denies the page's request.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(Html69927.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat
                            .shouldShowRequestPermissionRationale(Html69927.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html69927.this, locationPermissions, 1);
                            return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                new AlertDialog.Builder(Html69927.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                // Without an explanation the system request starts at once, and its answer arrives
                // in onRequestPermissionsResult under code 1.
                ActivityCompat.requestPermissions(Html69927.this, locationPermissions, 1);
            }
        }
    }
}
