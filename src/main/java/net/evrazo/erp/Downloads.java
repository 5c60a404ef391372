package net.evrazo.erp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

/**
 * Saves WebView downloads to the Downloads folder through the system
 * DownloadManager, with a notification.
 */
public class Downloads implements DownloadListener {

    private final Activity activity;

    Downloads(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        try {
            // Only http(s) URLs go to DownloadManager, which fetches them itself outside the
            // WebView.
            if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
                // blob:/data: belong to the page, not to anything we can fetch
                Toast.makeText(activity, "This file cannot be saved here "
                        + "— open it on a computer.", Toast.LENGTH_LONG).show();
                return;
            }

            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));

            // Our own server ties the download to the session — carry it across
            if (Cfg.ours(url)) {
                // The cookie is copied only for our host, so the session never goes to another
                // server.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) r.addRequestHeader("Cookie", cookie);
            }
            // The WebView's user agent is sent, so the server sees the same client as the page
            // did.
            r.addRequestHeader("User-Agent", userAgent);
            if (mimeType != null && !mimeType.isEmpty()) r.setMimeType(mimeType);

            r.setTitle(name);
            r.setDescription(Cfg.NAME);
            r.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The name guessed from the URL, Content-Disposition and MIME type becomes the file
            // name in Downloads.
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);

            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
                    .enqueue(r);
            Toast.makeText(activity, "Downloading " + name
                    + " — see the notification", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure here ends in a toast rather than an exception.
            Toast.makeText(activity, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
