package net.evrazo.erp;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Capacitor's WebView client, with two additions: a page that comes back
 * 404 is replaced by the dashboard, and requests Handoff can answer are
 * served by it.
 */
public class GDClient extends BridgeWebViewClient {

    public GDClient(Bridge bridge) { super(bridge); }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest req,
                                    WebResourceResponse resp) {
        // The parent's handling runs first for every error.
        super.onReceivedHttpError(view, req, resp);
        try {
            // Only a 404 on the main page is replaced. Failed subresources are left alone.
            if (req == null || !req.isForMainFrame() || resp == null) return;
            if (resp.getStatusCode() != 404) return;
            String u = req.getUrl() != null ? req.getUrl().toString() : "";
            // the dashboard itself is never redirected, so this cannot loop
            if (u.contains("r=dashboard")) return;
            // Posted, so the new load starts after this callback returns.
            view.post(() -> view.loadUrl(Cfg.ORIGIN + "/index.php?r=dashboard&nf=1"));
        } catch (Exception e) { /* ignore */ }
    }

    // Handoff answers first; anything it leaves goes to Capacitor.
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse h = Handoff.serve(view.getContext(), request);
        if (h != null) return h;
        return super.shouldInterceptRequest(view, request);
    }
}
