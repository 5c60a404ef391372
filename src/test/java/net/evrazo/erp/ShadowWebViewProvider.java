package net.evrazo.erp;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only stand-in for the part of the device's WebView provider that the app reaches:
 * Robolectric has none, so ServiceWorkerController.getInstance() would fail. It keeps the
 * service-worker client the app sets, so a test can hand it requests.
 */
@Implements(ServiceWorkerController.class)
public class ShadowWebViewProvider {
    static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
        };
    }
}
