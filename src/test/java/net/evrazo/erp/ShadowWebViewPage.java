package net.evrazo.erp;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test-only WebView shadow for what Robolectric's own leaves out: every script the app runs (not
 * just the last), the online flag, and a finished page at 100% (Capacitor only tells its
 * listeners about a page once progress reaches 100).
 */
@Implements(WebView.class)
public class ShadowWebViewPage extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    Boolean online;

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> result) {
        scripts.add(script);
        super.evaluateJavascript(script, result);
    }

    @Implementation
    protected void setNetworkAvailable(boolean on) { online = on; }

    @Implementation
    protected int getProgress() { return 100; }
}
