package net.evrazo.erp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.ServiceWorkerClientCompat;
import androidx.webkit.ServiceWorkerControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;

@CapacitorPlugin(name = "GDNative")
public class GDNativePlugin extends Plugin {

    /**
     * Runs before page scripts. It sets GD_NATIVE_APP and makes display-mode standalone/fullscreen
     * queries report a match. Every other query goes to the real matchMedia. Errors are swallowed,
     * so the page still loads.
     */
    private static final String EARLY_JS =
        "(function(){try{window.GD_NATIVE_APP=1;var mm=window.matchMedia;" +
        "window.matchMedia=function(q){if(/display-mode:\\s*(standalone|fullscreen)/.test(String(q))){" +
        "return{matches:true,media:String(q),onchange:null,addListener:function(){},removeListener:function(){}," +
        "addEventListener:function(){},removeEventListener:function(){},dispatchEvent:function(){return false}};}" +
        "return mm.call(window,q);};}catch(e){}})();";

    @Override
    public void load() {
        WebView w = getBridge().getWebView();
        // Tell the site it runs inside the app, with the app version
        try {
            String ver = "1";
            try { ver = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName; } catch (Exception e) {}
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Only digits and dots of versionName are kept, so the cookie value cannot break the
            // header. Max-Age 31536000 s is 365 days.
            cm.setCookie(Cfg.ORIGIN, "gd_app=" + ver.replaceAll("[^0-9.]", "") + "; Max-Age=31536000; Path=/; Secure; SameSite=Lax");
            // Writes the cookie to storage now, not at some later point.
            cm.flush();
        } catch (Exception e) { Log.w("GD", "cookie", e); }

        // Page scripts reach this bridge as window.GDAndroid.
        w.addJavascriptInterface(new GDBridge(getActivity(), w), "GDAndroid");
        try { getBridge().setWebViewClient(new GDClient(getBridge())); } catch (Exception e) { Log.w("GD", "client", e); }
        try {
            // Made now, as its result launchers can be registered only before the activity starts,
            // but set after Capacitor, which puts in its own chrome client once plugins have loaded.
            GDChrome chrome = new GDChrome(getBridge());
            w.post(() -> w.setWebChromeClient(chrome));
        } catch (Exception e) { Log.w("GD", "chrome", e); }
        // Capacitor also sets its own service-worker client after plugins load, so ours follows it.
        w.post(() -> { try {
            // Service worker requests bypass the WebView client, so Handoff needs this hook too.
            // Both features must be supported.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)
                    && WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST)) {
                ServiceWorkerControllerCompat swc = ServiceWorkerControllerCompat.getInstance();
                final Context app = getContext().getApplicationContext();
                swc.setServiceWorkerClient(new ServiceWorkerClientCompat() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                        return Handoff.serve(app, request);
                    }
                });
            }
        } catch (Exception e) { Log.w("GD", "sw client", e); } });

        // Let the page play sounds without a user tap
        w.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Save downloads to Downloads with a notification, instead of silence
        w.setDownloadListener(new Downloads(getActivity()));

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // Injected only into frames from ORIGIN.
                WebViewCompat.addDocumentStartJavaScript(
                        w, EARLY_JS, Collections.singleton(Cfg.ORIGIN));
            } catch (Exception e) { Log.w("GD", "early script", e); }
        }
    }

    // Web schemes load in place. An intent: link to our own host stays in the
    // WebView; every other scheme is handed to the system.
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase();
        if ("https".equals(scheme) || "http".equals(scheme)
                || "data".equals(scheme) || "blob".equals(scheme) || "about".equals(scheme)) {
            // Null hands the load back to Capacitor's default handling.
            return null; // normal navigation, loaded in place
        }

        try {
            if ("intent".equals(scheme)) {
                // A malformed intent: URI throws here, and the catch below drops the link.
                Intent in = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);

                // an intent that opens our own page never leaves the app
                Uri data = in.getData();
                if (data != null && Cfg.ours(data.toString())) {
                    String target = data.toString();
                    getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(target));
                    return true;
                }

                // Only browsable activities, with no forced component or selector
                in.addCategory(Intent.CATEGORY_BROWSABLE);
                in.setComponent(null);
                in.setSelector(null);
                try { getActivity().startActivity(in); }
                catch (ActivityNotFoundException e) {
                    // If no app takes the intent, its browser_fallback_url opens instead. Without
                    // one the link is dropped.
                    String fb = in.getStringExtra("browser_fallback_url");
                    if (fb != null) getActivity().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(fb)));
                }
            } else {
                // tel:, sms:, mailto: and the like
                getActivity().startActivity(
                        new Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            // no app installed for this scheme — log and drop it
            Log.w("GD", "cannot open " + scheme + " link", e);
        }
        // True for every non-web scheme, even when nothing could open it.
        return true; // handled — do not let the WebView show its error page
    }
}
