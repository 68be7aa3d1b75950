/*
 * Hosts a WebView that shows either bundled asset pages or a configured content URL. It adds
 * Back-key navigation through the WebView history, a refresh menu item that also serves as the
 * loading indicator, and ad banners. PageWebViewClient's page callbacks set loading and
 * currentUrl, which the menu and the no-connection dialog read. Its routeUrl decides, link by
 * link, whether the WebView loads a URL or an external app receives it, and it keeps lastUrl so an
 * about:blank navigation can be replayed. PermissionWebChromeClient parks geolocation prompts in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers request code 1.
 * onPause and onResume pause the WebView, toggle cookie syncing and flip resumed, which gates the
 * error dialog.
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

/**
 * Activity showing HTML content in a WebView.
 * 
 * @see AndromoActivity
 */
public class Html70040 extends AndromoActivity {

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html70040_activity_title);
	}

	@Override
	protected final boolean isHelperEnabled() {
		// activityHelper is static, so every instance of this activity shares one helper; the
		// check is made with the key "none".
		return activityHelper
				.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Assigned in onCreate; the lifecycle and menu code below read it after that point.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use first checks it for null.
	 */
	MenuItem refreshItem;
	/**
	 * Holds the last URL that onPageStarted saw, other than about:blank. The error matching, Retry
	 * and the refresh item all rely on it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; the no-connection dialog is shown only while it is
	 * true.
	 */
	private boolean resumed;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	int pendingIndex = -1;
	private int savedIndex = -1;
	/**
	 * When true, routeUrl keeps local pages in the WebView and hands every other URL to an
	 * external app. When false, ordinary URLs load in the WebView and sms/smsto links get their
	 * own branch.
	 */
	private boolean handleExternalUrls = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it to restore
	 * the indicator when the menu is built while a page is loading.
	 */
	private boolean loading = false;

	/**
	 * Because this is false, onCreate never enables WebView geolocation and the chrome client
	 * denies every prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the zoom, overview-mode and wide-viewport settings in onCreate; the on-screen zoom
	 * buttons are hidden regardless of its value.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Both permissions are requested together with request code 1, the code that
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Set when a geolocation prompt needs a runtime permission request; onRequestPermissionsResult
	 * answers the callback and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html70040_activity_title);

		// The instance has to exist before onPageFinished, onPause and onResume call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PermissionWebChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings()
				.setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on Lollipop and later, where
		// these APIs exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
					true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to any activity that can view the URL with the reported MIME type. If none
		// is installed, the URL is passed to IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String url,
					final String userAgent, final String contentDisposition,
					final String mimeType, final long contentLength) {

				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);

				try {
					startActivity(intent);
					return;
				} catch (final ActivityNotFoundException ex) {
					IntentUtils.openUrl(webView.getContext(), url);
					return;
				}
			}
		});

		String url = "";
		final Intent i = getIntent();
		if (i != null) {
			url = i.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Html70040" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html70040_webview_content));
		}

		// refreshAds repeats this same call to reload the banner.
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the WebView state, which onCreate restores when no navigation extra is present.
		webView.saveState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// This case is handled only while a geolocation request is pending; otherwise there is no
		// break, so control falls through to the base class.
		case 1:
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				// allow ends true only if at least one result came back and every result is
				// granted. For example {GRANTED, DENIED} gives false, and an empty array, returned
				// when the request is interrupted, also gives false.
				boolean allow = false;

				if (grantResults.length > 0) {
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							allow = false;
							break;
						}
						allow = true;
					}
				}

				// Passing false for retain means the WebView asks again on the next request from
				// that origin.
				pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			}
			// no pending geolocation request: let the base class handle it
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	private final class PermissionWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(final String url,
				final String databaseIdentifier, final long currentQuota,
				final long estimatedSize, final long totalUsedQuota,
				final WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the size the page estimated; an estimate of 5 MB, for example, yields a
			// 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If either the fine or the coarse permission is missing, both are requested; the
				// origin is allowed at once only when both are already granted.
				if (ContextCompat.checkSelfPermission(
						Html70040.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat
								.checkSelfPermission(
										Html70040.this,
										Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When the system advises a rationale, a dialog is shown first. OK starts the
					// permission request, while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat
							.shouldShowRequestPermissionRationale(
									Html70040.this,
									Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat
									.shouldShowRequestPermissionRationale(
											Html70040.this,
											Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Html70040.this,
													locationPermissions,
													1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin,
											false, false);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin,
										false, false);
							}
						};

						new AlertDialog.Builder(Html70040.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener).create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Html70040.this,
								locationPermissions, 1);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Records the last URL that was routed, or left to the WebView, by routeUrl. It is used to
		 * replay the navigation when the WebView asks for about:blank.
		 */
		String lastUrl = "";

		@Override
		public void onReceivedError(final WebView view, final int errorCode,
				final String description, final String failingUrl) {
			showNoConnectionDialog(view, failingUrl);
		}

		/**
		 * On API N and later this variant receives the request, and both overloads funnel into
		 * showNoConnectionDialog with the failing URL as a string.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view,
				final WebResourceRequest request,
				final WebResourceError error) {
			final int status = error.getErrorCode();
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		private void showNoConnectionDialog(final WebView view,
				String failingUrl) {
			// Acts only when the failing URL is the page currently loading, so errors from other
			// resources are ignored. The blank page replaces the error page, and since
			// onPageStarted skips about:blank, currentUrl still holds the failed URL for Retry.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// Skips the dialog when the activity is paused or finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Html70040.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Ends the loading state, collapses the indicator and flushes cookies. Clearing
			// history on about:blank keeps Back from stepping onto the blank placeholder left by
			// the error path.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(final WebView view, String url,
				final Bitmap favicon) {
			// about:blank is excluded so that an error replacement keeps currentUrl pointing at
			// the real page.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(
				final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returns true when the URL is handled here and the WebView must not load it, and false
		 * when the WebView should load it. Schemes are checked in order: intent URIs, tel,
		 * sms/smsto (only when handleExternalUrls is false), mailto, geo, market and vnd.youtube.
		 * After those, the handleExternalUrls split applies.
		 */
		private boolean routeUrl(WebView view, Uri uri) {
			// Routing never updates the currentUrl field.
			String url = uri.toString();
			String scheme = uri.getScheme();
			// The link is consumed even when no app opens it; only a toast reports the failure.
			if (UrlHelper.isIntentUri(uri)) {
				if (!IntentUtils.openIntentUri(Html70040.this, uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
							.show();
				}

				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// tel links are converted to a dial URI and opened with ACTION_DIAL; the URI is
				// first passed through UriHelper.applyFlags with the code's numeric argument.
				startActivityForAction(
						Intent.ACTION_DIAL,
						UriHelper.applyFlags(
								UrlHelper.toDialUri(uri),
								5432),
						R.string.dialer_not_available);
				return true;
			} else if (!handleExternalUrls
					&& ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startActivityForIntent(
						UriHelper.applyFlags(uri, 5432),
						scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActivityForAction(
						Intent.ACTION_VIEW,
						UriHelper.applyFlags(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActivityForAction(
						Intent.ACTION_VIEW,
						UriHelper.applyFlags(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActivityForAction(
						Intent.ACTION_VIEW,
						UriHelper.applyFlags(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActivityForAction(
						Intent.ACTION_VIEW,
						UriHelper.applyFlags(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (!handleExternalUrls) {
				// The webkit asset URL loads in the WebView without being recorded in lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// Replays the previous navigation. If lastUrl has one of the routed schemes,
					// for example "mailto:…", it goes through routeUrl again; otherwise lastUrl is
					// loaded directly.
					uri = Uri.parse(lastUrl);

					boolean shouldRoute = false;
					if (uri != null) {
						scheme = uri.getScheme();
						shouldRoute = "andromo".equals(scheme)
								|| "tel".equals(scheme)
								|| "mailto".equals(scheme)
								|| "geo".equals(scheme)
								|| "market".equals(scheme)
								|| "vnd.youtube".equals(scheme)
								|| "sms".equals(scheme)
								|| "smsto".equals(scheme);
					}

					if (shouldRoute)
						routeUrl(view, uri);
					else
						view.loadUrl(lastUrl);
					return true;
				} else {
					lastUrl = url;
					return false;
				}
			} else {
				// Declared outside the try block so the catch can tell how far the conversion got
				// before the failure.
				Uri externalUri = null;
				String externalUrl = null;

				try {
					// Local (file:) pages stay in the WebView. Any other url goes to an external app.
					if (UrlHelper.isLocalUrl(uri)) {
						// Local pages are loaded by the WebView itself
						lastUrl = url;
						return false;
					}

					// Hand anything else to an external app
					externalUri = UriHelper.toExternalUri(uri);
					externalUrl = externalUri.toString();

					try {
						IntentUtils.openUrl(view.getContext(), externalUrl);
					} catch (final ActivityNotFoundException aex) {
						Toast.makeText(
								getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}

					lastUrl = externalUrl;
					return true;
				} catch (final Exception ex) {

					// Chooses the toast and the lastUrl value by stage: the URL was local, a
					// converted external URI already existed, or conversion had not finished. The
					// URL is consumed in every case.
					if (UrlHelper.isLocalUrl(uri)) {
						Toast.makeText(
								getApplicationContext(),
								getString(
										R.string.failed_to_open_url,
										UrlHelper.formatForDisplay(UrlHelper
												.getDisplayUrl(uri))), Toast.LENGTH_SHORT)
								.show();

						lastUrl = url;
					} else if (externalUri != null) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UrlHelper.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT)
								.show();
						lastUrl = externalUrl;
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
								.show();
						lastUrl = url;
					}
				}

				return true;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			// Null or empty URLs are swallowed, so the WebView never tries to load them.
			if (url == null || url.equals("")) {
				// Pointless URL
				lastUrl = url;
				return true;
			}
			return routeUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final WebResourceRequest request) {
			// The API N path skips the empty-URL check and routes the request URL directly.
			return routeUrl(view, request.getUrl());
		}

		/**
		 * lastUrl is recorded before the launch attempt, so a failed launch is still remembered
		 * for about:blank replays. A messageId of 0 suppresses the toast, and routeUrl's callers
		 * ignore the returned value.
		 */
		private boolean startActivityForAction(String action, Uri uri, int messageId) {
			Intent intent;
			lastUrl = uri.toString();

			try {
				intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (messageId != 0)
					Toast.makeText(getApplicationContext(), messageId,
							Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean startActivityForIntent(Uri uri, String scheme) {
			// Works like startActivityForAction, but IntentUtils builds the intent from the URI
			// and scheme, and failure always shows the generic toast.
			lastUrl = uri.toString();
			try {
				Intent i = IntentUtils.createMessageIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

	}

	/**
	 * The refresh item's expanded action view acts as the spinner; onPageFinished collapses it.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent e) {
		// only do the "press back to go back" if the webview can actually go
		// back

		if (KeyEvent.KEYCODE_BACK == keyCode
				&& this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, e);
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

		// If a page started loading before the menu existed, the indicator is shown now, because
		// onPageStarted found refreshItem null.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading)
			showLoadingIndicator();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loading currentUrl instead of calling reload() retries a failed page, because
				// after an error the WebView itself sits on about:blank.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView by name through reflection, stops cookie syncing and clears resumed
		// so that no error dialog opens while the activity is in the background.
		invokeWebViewMethod("onPause");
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
		// Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
		// again.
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
		// Call the super class
		super.refreshAds();

		// Reload ad

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	// Calls a no-argument WebView method by name, ignoring failures
	private void invokeWebViewMethod(final String methodName) {

		// getMethod finds only public no-argument methods. Lookup and invocation failures are
		// swallowed, so an unavailable method makes the call a no-op.
		if (webView != null) {

			try {

				final Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
		}
	}

}
