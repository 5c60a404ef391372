/*
 * Drives the WebView's download listener inside a launched MainActivity and checks, through
 * Robolectric's shadow, what reaches the system DownloadManager. One test feeds a same-origin
 * attachment and a file from a foreign host, then reads back the queued requests' headers and
 * titles. The other feeds a blob: URL and expects a toast and no request at all.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Job 5: files the page offers are saved through DownloadManager. */
public class DownloadsTest extends AppTest {

    @Test
    public void downloadCarriesOurCookieOnlyToOurHost() {
        MainActivity a = launch(null).get();
        DownloadListener d = shadowOf(web(a)).getDownloadListener();
        // A cookie is set for the foreign host on purpose, so the null Cookie check below shows
        // that request carries no cookie even when the jar holds one for its host.
        CookieManager.getInstance().setCookie("https://files.other.example", "t=other");
        d.onDownloadStart(Cfg.ORIGIN + "/index.php?r=files&id=7", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1200);
        d.onDownloadStart("https://files.other.example/sheet.csv", "UA", null, "text/csv", 10);
        ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        assertEquals(2, dm.getRequestCount());
        assertTrue(header(dm.getRequest(0), "Cookie").contains("gd_app="));
        // The title comes from the filename in the content disposition, since the URL itself ends
        // in a query with no file name.
        assertEquals("report.pdf", ((ShadowDownloadManager.ShadowRequest) Shadow.extract(dm.getRequest(0))).getTitle());
        assertNull(header(dm.getRequest(1), "Cookie"));
    }

    @Test
    public void blobDownloadOnlyExplains() {
        MainActivity a = launch(null).get();
        shadowOf(web(a)).getDownloadListener().onDownloadStart("blob:" + Cfg.ORIGIN + "/5f1c", "UA", null, "text/csv", 10);
        assertEquals(0, shadowOf(a.getSystemService(DownloadManager.class)).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("cannot be saved"));
    }

    /**
     * Returns the first header whose name matches exactly and case-sensitively, or null when the
     * request has no such header.
     */
    private static String header(DownloadManager.Request r, String name) {
        for (Pair<String, String> h : ((ShadowDownloadManager.ShadowRequest) Shadow.extract(r)).getRequestHeaders())
            if (h.first.equals(name)) return h.second;
        return null;
    }
}
