package wtf.kaufmann.factbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Runs MainActivity as Android would start it, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // Host gap: Robolectric reports no WebView package, which Capacitor's Bridge reads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void launchLoadsTheConfiguredStartUrlThroughTheBridge() {
        assertSame(activity.getBridge().getWebViewClient(), shadowOf(webView).getWebViewClient());
        assertSame(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
        assertEquals("https://factbook.example", shadowOf(webView).getLastLoadedUrl());
    }
}
