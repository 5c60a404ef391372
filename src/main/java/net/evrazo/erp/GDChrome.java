package net.evrazo.erp;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Capacitor's chrome client, with file-chooser results also handed to
 * Handoff before they reach the page.
 */
public class GDChrome extends BridgeWebChromeClient {
    public GDChrome(Bridge b) { super(b); }

    @Override
    public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p) {
        // Wrap the callback so Handoff sees the picked files first
        return super.onShowFileChooser(w, uris -> {
            // Also runs on cancel, when uris may be null. The page is still answered, since the
            // chooser cannot reopen until it is.
            Handoff.picked(uris);
            cb.onReceiveValue(uris);
        }, p);
    }
}
