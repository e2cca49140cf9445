/*
 * Hosts the app's web content in a Capacitor bridge WebView and tightens it. onCreate lets the
 * base activity build the bridge, then locks down the WebView settings and swaps in a client that
 * routes link navigations through NavigationPolicy. It also makes Back walk the web history and
 * ties the cache mode to connectivity. The network callback registered in onCreate is kept in
 * fields so onDestroy can unregister it.
 */
package wtf.kaufmann.factbook;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

    public class MainActivity extends BridgeActivity {
        /**
         * Held so onDestroy can unregister the same callback; both stay null if onCreate returns
         * before installNetworkAwareCaching.
         */
        private ConnectivityManager connectivityManager;
        private ConnectivityManager.NetworkCallback networkCallback;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // super.onCreate is expected to create the bridge; if it did not, none of the
            // hardening below is applied.
            if (bridge == null) {
                return;
            }

            WebView webView = bridge.getWebView();
            hardenWebView(webView);
            // The replacement extends BridgeWebViewClient, so the methods it does not override
            // keep the bridge's behavior.
            bridge.setWebViewClient(new SecureWebViewClient(bridge));
            installBackNavigation(webView);
            installNetworkAwareCaching(webView);
        }

        private void hardenWebView(WebView webView) {
            WebSettings settings = webView.getSettings();
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setGeolocationEnabled(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSupportMultipleWindows(false);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // Text is rendered at 90 percent of the default size.
            settings.setTextZoom(90);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
            // Remote WebView debugging is on only in builds carrying the debuggable flag.
            boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            WebView.setWebContentsDebuggingEnabled(debuggable);
        }

        private void installBackNavigation(WebView webView) {
            // The callback is registered as enabled and tied to this activity's lifecycle, so it
            // takes every Back press: it steps back through the WebView history and finishes the
            // activity once there is none.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            });
        }

        private void installNetworkAwareCaching(WebView webView) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Network callbacks arrive off the main thread, so the settings change is
                    // posted to the WebView's thread; once a network is back, the normal cache
                    // rules apply again.
                    webView.post(() -> webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT));
                }

                @Override
                public void onLost(Network network) {
                    // Without a network, cached pages are used even if stale, and the network is
                    // tried only on a cache miss.
                    webView.post(() -> webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK));
                }
            };
            connectivityManager.registerDefaultNetworkCallback(networkCallback);

            // Sets the starting mode: only a default network whose connectivity the system has
            // validated counts as online, and missing capabilities count as offline.
            Network active = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(active);
            boolean connected = capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

            webView.getSettings().setCacheMode(connected
                    ? WebSettings.LOAD_DEFAULT
                    : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        @Override
        public void onDestroy() {
            // The guard covers the early return in onCreate, where nothing was registered.
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            super.onDestroy();
        }

        private final class SecureWebViewClient extends BridgeWebViewClient {
            SecureWebViewClient(Bridge bridge) {
                super(bridge);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // For example, an http URL on an internal host is UPGRADE_INTERNAL and is reloaded
                // with its scheme changed to https; returning true cancels the original load.
                switch (NavigationPolicy.classify(uri.toString())) {
                    case INTERNAL:
                        return false;
                    case UPGRADE_INTERNAL:
                        view.loadUrl(uri.buildUpon().scheme("https").build().toString());
                        return true;
                    case EXTERNAL:
                        // openExternal always returns true, so the WebView never loads an external
                        // URL itself, whether or not another app opened it.
                        return openExternal(uri);
                    case BLOCKED:
                    default:
                        return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The script is injected only into https pages on the internal hosts.
                if (!NavigationPolicy.isInternalHttps(url)) {
                    return;
                }
                // The window flag stops repeated page-finished calls from adding a second
                // listener. The capture-phase click handler turns clicks on https links to hosts
                // outside its list into top-level navigations, so they pass through
                // shouldOverrideUrlLoading. Paragraphs whose trimmed text exactly matches a map
                // key get the paired text.
                view.evaluateJavascript(
                        "(() => { if (window.__kwtfNativeLinks) return; window.__kwtfNativeLinks = true;"
                                + "document.addEventListener('click', e => {"
                                + "const a = e.target.closest('a[href]'); if (!a) return;"
                                + "try { const u = new URL(a.href, location.href);"
                                + "if (u.protocol === 'https:' && !['factbook.example','www.factbook.example'].includes(u.hostname)) {"
                                + "e.preventDefault(); location.href = u.href; } } catch (_) {} }, true);"
                                + "const corrections = new Map(["
                                + "['Take 279 countries offline, anywhere.','Access the Factbook on Android. Previously viewed guides may remain cached.'],"
                                + "['Take 279 destinations offline — interactive maps, trip planning & more. Available on every platform.','Access the Factbook on Android. AI chat, maps, and live information require a connection.']"
                                + "]);"
                                + "document.querySelectorAll('p').forEach(p => {"
                                + "const replacement = corrections.get(p.textContent.trim());"
                                + "if (replacement) p.textContent = replacement; }); })();",
                        null);
            }

            private boolean openExternal(Uri uri) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // BROWSABLE limits the target to activities that accept links opened from a
                    // browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // No external application is installed for the requested scheme.
                }
                // If no app handles the scheme, the link is dropped silently.
                return true;
            }
        }
    }
