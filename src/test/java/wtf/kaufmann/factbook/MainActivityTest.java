/*
 * Starts MainActivity through Robolectric's full lifecycle and checks what it sets up on the
 * Capacitor Bridge's WebView: the start URL, locked-down settings, navigation routed through
 * NavigationPolicy, back handling, a cache mode that follows network state, and a page script
 * injected only on internal https pages. Before each test, launch() fills the controller, activity
 * and webView fields that every test reads. The cache test destroys the activity and calls
 * launch() again, so later assertions act on the new instances. Two helpers build fake navigation
 * requests and read back the last script the WebView evaluated.
 */
package wtf.kaufmann.factbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** Runs MainActivity as Android would start it, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so the cache test can destroy the activity and then see that its network callback was
     * unregistered.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // Host gap: Robolectric reports no WebView package, which Capacitor's Bridge reads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.7339.0";
        // This must happen before setup(), because the Bridge reads the WebView package while the
        // activity is being created.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs the activity through create, start and resume, so everything checked below
        // already exists when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void launchLoadsTheConfiguredStartUrlThroughTheBridge() {
        assertSame(activity.getBridge().getWebViewClient(), shadowOf(webView).getWebViewClient());
        // The client's enclosing class is MainActivity, so the installed client is a class nested
        // in the activity.
        assertSame(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
        assertEquals("https://factbook.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void webViewIsRestricted() {
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertFalse(settings.getGeolocationEnabled());
        assertFalse(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(settings.supportMultipleWindows());
        assertTrue(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // A text zoom of 90 means pages render at 90 percent of the default size.
        assertEquals(90, settings.getTextZoom());
    }

    @Test
    public void navigationIsRoutedThroughThePolicy() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://factbook.example/guide")));
        // An http URL on an internal host is upgraded: the client reports it handled and reloads
        // the same path and query over https.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://www.factbook.example/a?b=1")));
        assertEquals("https://www.factbook.example/a?b=1", shadowOf(webView).getLastLoadedUrl());

        // An https URL on a foreign host is handed off as a browsable ACTION_VIEW intent and is
        // not loaded in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/x")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.org/x", intent.getDataString());

        // A javascript: URL is consumed with no intent started and no load, so the last loaded URL
        // stays the upgraded one.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("javascript:alert(1)")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://www.factbook.example/a?b=1", shadowOf(webView).getLastLoadedUrl());

        // With no app for an external link, nothing happens.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")));
    }

    @Test
    public void backGoesBackInTheWebViewThenFinishes() {
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // When the WebView has history, back calls goBack once and leaves the activity running.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history left, the same back press finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cacheModeFollowsTheNetwork() {
        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager connectivity = shadowOf(connectivityManager);
        // Robolectric's default network is not validated.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
        // The first registered callback is taken to be the activity's own.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        callback.onAvailable(null);
        // Idling the main looper lets any work the callback posted run before the cache mode is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        callback.onLost(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());

        controller.destroy();
        // Destroying the activity must unregister its callback, or the list would still hold it.
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());

        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // A validated capability on the active network before relaunch yields LOAD_DEFAULT at
        // once, so the starting mode comes from the current network and not from a callback.
        connectivity.setNetworkCapabilities(connectivityManager.getActiveNetwork(), validated);
        launch();
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
    }

    @Test
    public void pageScriptRunsOnlyOnInternalHttpsPages() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A foreign https page, and then an internal page over plain http, must both be skipped.
        // Only https on the internal host gets the script.
        client.onPageFinished(webView, "https://example.org/");
        assertFalse(lastScriptIsThePageScript());
        client.onPageFinished(webView, "http://factbook.example/");
        assertFalse(lastScriptIsThePageScript());
        client.onPageFinished(webView, "https://factbook.example/");
        assertTrue(lastScriptIsThePageScript());
    }

    private boolean lastScriptIsThePageScript() {
        // String.valueOf turns a missing script into "null", so the checks below just return
        // false.
        String script = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        return script.contains("location.href = u.href") && script.contains("p.textContent = replacement");
    }

    /**
     * The proxy answers every method with the parsed Uri, so a call to any non-Uri method, such as
     * a boolean one, would fail with a ClassCastException.
     */
    private static WebResourceRequest request(String url) {
        // Only getUrl() is asked of a request.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
