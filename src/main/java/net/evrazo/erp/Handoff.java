package net.evrazo.erp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Files handed to the page (shared into the app or picked in the file chooser),
 * served under unguessable tokens on our own origin.
 */
final class Handoff {
    private Handoff() {}

    /** A file to hand to the page; file, when set, is served in place of uri; size -1 is unknown. */
    static final class Item {
        final Uri uri;
        final File file;
        final String name, mime;
        final long size;

        Item(Uri uri, File file, String name, String mime, long size) {
            this.uri = uri; this.file = file; this.name = name; this.mime = mime; this.size = size;
        }
    }

    private static final String PATH = "/_handoff/";
    private static final Map<String, Item> files = new ConcurrentHashMap<>();
    // Sources the user chose; a page can never get any other content URI read.
    private static final Set<String> picked = Collections.synchronizedSet(new HashSet<>());

    static String put(Item f) {
        // A random UUID (122 random bits) cannot be guessed by another page.
        String token = UUID.randomUUID().toString().replace("-", "");
        files.put(token, f);
        return token;
    }

    /** Same-origin address, so the page's fetch passes through the WebView and service-worker clients. */
    static String url(String token) { return Cfg.ORIGIN + PATH + token; }

    /** Answers handoff addresses; null for anything else, so Capacitor handles it. */
    static WebResourceResponse serve(Context c, WebResourceRequest r) {
        Uri u = r.getUrl();
        String path = u.getPath();
        if (path == null || !path.startsWith(PATH) || !Cfg.ours(u.toString())) return null;
        Item f = files.get(path.substring(PATH.length()));
        if (f == null || !picked.contains(String.valueOf(f.uri))) return notFound();
        try {
            InputStream in = f.file != null ? new FileInputStream(f.file)
                    : c.getContentResolver().openInputStream(f.uri);
            Map<String, String> h = new HashMap<>();
            // Quotes are dropped so the name cannot end the header value early.
            h.put("Content-Disposition", "inline; filename=\"" + f.name.replace("\"", "") + "\"");
            if (f.size >= 0) h.put("Content-Length", String.valueOf(f.size));
            return new WebResourceResponse(f.mime, null, 200, "OK", h, in);
        } catch (Exception e) {
            // e.g. the sharing app revoked its grant
            Crash.note("handoff serve", e);
            return notFound();
        }
    }

    private static WebResourceResponse notFound() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    /** Records the user's chosen files; null (a cancelled chooser) changes nothing. */
    static void picked(Uri[] uris) {
        if (uris == null) return;
        for (Uri u : uris) if (u != null) picked.add(u.toString());
    }

    /** {display name, size} from the resolver, each "" when unknown. */
    static String[] meta(Context c, Uri uri) {
        String name = "", size = "";
        try (Cursor q = c.getContentResolver().query(uri, null, null, null, null)) {
            if (q != null && q.moveToFirst()) {
                int n = q.getColumnIndex(OpenableColumns.DISPLAY_NAME), s = q.getColumnIndex(OpenableColumns.SIZE);
                if (n >= 0 && !q.isNull(n)) name = q.getString(n);
                if (s >= 0 && !q.isNull(s)) size = q.getString(s);
            }
        } catch (Exception ignored) { /* no provider or no columns: fall back below */ }
        if (name.isEmpty() && uri.getLastPathSegment() != null) name = uri.getLastPathSegment();
        return new String[]{ name, size };
    }

    static String mime(Context c, Uri uri, String name) {
        String t = null;
        try { t = c.getContentResolver().getType(uri); } catch (Exception ignored) {}
        int dot = name.lastIndexOf('.');
        if (t == null && dot >= 0)
            t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return t != null ? t : "application/octet-stream";
    }
}
