/*
 * Checks that files shared into MainActivity, or chosen through the page's file input, reach the
 * page as Handoff URLs. The WebView client and the service-worker client answer those URLs with
 * the files' bytes. A test content provider under the authority test.docs gives each URI's display
 * name and size, and the shadow content resolver supplies its bytes; both come from Docs.bytes, so
 * the tests can compare them. The private helpers show the file chooser, fetch a URL through
 * shouldInterceptRequest and read the body of a 200 response.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 6 and 7: files shared into the app or picked in the page, handed over through Handoff. */
public class ShareTest extends AppTest {
    /**
     * Three documents under the test.docs authority. Their last path segments, bill.pdf, van.jpg
     * and plan.pdf, become the display names, and the extensions match the MIME types the tests
     * expect back.
     */
    static final Uri BILL = Uri.parse("content://test.docs/bill.pdf"), PHOTO = Uri.parse("content://test.docs/van.jpg"),
            PLAN = Uri.parse("content://test.docs/plan.pdf");

    /** Another app's files, as its content provider shows them (the bytes come through the resolver's streams). */
    public static class Docs extends ContentProvider {
        /**
         * A document's content is "bytes of " plus its last path segment, in UTF-8. For BILL that
         * is 17 bytes ("bytes of " is 9 and "bill.pdf" is 8), and the same function gives both the
         * size column and the expected stream.
         */
        static byte[] bytes(Uri u) { return ("bytes of " + u.getLastPathSegment()).getBytes(StandardCharsets.UTF_8); }
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any URI with one row of display name and size, and ignores the projection and
         * selection, so every query gets these two columns.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{u.getLastPathSegment(), bytes(u).length});
            return c;
        }
        /**
         * Gives no MIME type. The provider is read-only: insert, delete and update change nothing.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs before each test. It registers Docs so that queries on test.docs reach it, and gives
     * the shadow resolver one supplier per URI. Each supplier builds a fresh stream on every open,
     * so a file can be read more than once, as happens through both the page client and the
     * service worker.
     */
    @Before
    public void docs() {
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        for (Uri u : new Uri[]{BILL, PHOTO, PLAN})
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(Docs.bytes(u)));
    }

    @Test
    public void sharedFilesReachThePage() throws Exception {
        // Launches with a multi-file share of BILL and then PHOTO, plus a text with spaces around
        // it. The list order is the order in which the page sees the files.
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(BILL, PHOTO)))
                .putExtra(Intent.EXTRA_TEXT, " For the van "));
        MainActivity a = c.get();
        // Runs 50 ms of queued main-looper work before the loaded URL is checked.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(Cfg.base(app) + "/index.php?r=chat&share=1", shadowOf(web(a)).getLastLoadedUrl());
        // The staged share is handed over only once: a second read gives an empty string. The text
        // arrives trimmed.
        JSONObject s = new JSONObject(page(a).share());
        assertEquals("", page(a).share());
        assertEquals("For the van", s.getString("text"));
        JSONArray files = s.getJSONArray("files");
        assertEquals(2, files.length());
        Uri[] src = {BILL, PHOTO};
        String[] mime = {"application/pdf", "image/jpeg"};
        for (int i = 0; i < 2; i++) {
            JSONObject f = files.getJSONObject(i);
            assertEquals(src[i].getLastPathSegment(), f.getString("name"));
            assertEquals(Docs.bytes(src[i]).length, f.getLong("size"));
            // Each file's url goes through the WebView client's interceptor. It must come back
            // 200, with the MIME type matching its extension and the provider's bytes as the body.
            WebResourceResponse r = fetch(a, f.getString("url"));
            assertEquals(mime[i], r.getMimeType());
            assertArrayEquals(Docs.bytes(src[i]), body(r));
        }
        // the service worker's fetch is answered the same way
        assertArrayEquals(Docs.bytes(BILL), body(ShadowWebViewProvider.client.shouldInterceptRequest(req(files.getJSONObject(0).getString("url"), false))));
        // A well-formed Handoff URL for an id that was never staged is answered with 404.
        assertEquals(404, fetch(a, Handoff.url("0123456789abcdef")).getStatusCode());

        // nothing to share: nothing staged, the chat is not opened
        String before = shadowOf(web(a)).getLastLoadedUrl();
        // A plain-text share of blanks only counts as nothing to share: no share is staged, and
        // the last loaded URL stays the same.
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  "));
        assertEquals("", page(a).share());
        assertEquals(before, shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void onlyChosenFilesAreServed() throws Exception {
        MainActivity a = launch(null).get();
        // Stages PLAN by hand and builds its URL. Until the user picks the file through the file
        // input, the interceptor refuses it with 404, so staging alone does not serve a file.
        String url = Handoff.url(Handoff.put(new Handoff.Item(PLAN, null, "plan.pdf", "application/pdf", -1)));
        assertEquals(404, fetch(a, url).getStatusCode());

        Intent picked = new Intent();
        // The picked file comes back as clip data with an empty label, the form a multi-select
        // chooser returns.
        picked.setClipData(ClipData.newRawUri("", PLAN));
        assertArrayEquals(new Uri[]{PLAN}, choose(a, picked));
        WebResourceResponse r = fetch(a, url);
        // Once the file is chosen, the same URL is served inline, with the staged name in the
        // Content-Disposition header.
        assertEquals("inline; filename=\"plan.pdf\"", r.getResponseHeaders().get("Content-Disposition"));
        assertArrayEquals(Docs.bytes(PLAN), body(r));
    }

    @Test
    public void photoInputOpensTheCamera() throws Exception {
        MainActivity a = launch(null).get();
        // Grants camera permission and registers a camera activity for ACTION_IMAGE_CAPTURE, so
        // that the capture intent resolves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "test.camera";
        camera.activityInfo.name = "test.camera.Shoot";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // An image input with capture enabled starts the camera rather than the document chooser.
        Uri[][] got = show(a, "image/*", true);
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Compares only the path up to the last slash, because the file name inside the pictures
        // folder is made at run time. The URI must belong to the app's file provider.
        assertEquals("content://net.evrazo.erp.fileprovider/pictures/", out.toString().replaceFirst("[^/]*$", ""));
        // The camera returns RESULT_OK with no data, yet the page still receives the output URI
        // the app passed in EXTRA_OUTPUT.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, got[0]);
    }

    /** The page's file input opens the chooser; the user's choice comes back as an activity result. */
    private static Uri[] choose(MainActivity a, Intent data) {
        Uri[][] got = show(a, "*/*", false);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, data);
        return got[0];
    }

    /** Shows the chooser for a file input that accepts this type; what the page receives lands in the result. */
    private static Uri[][] show(MainActivity a, String accept, boolean capture) {
        // A one-slot array lets the lambda store the URIs the page would receive. It stays null
        // until the app answers.
        Uri[][] got = new Uri[1][];
        // The params describe a single-file open with one accept type. createIntent gives a plain
        // GET_CONTENT for that type.
        shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), v -> got[0] = v, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{accept}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        });
        return got;
    }

    /**
     * Asserts status 200 before reading, so a 404 fails the test here.
     */
    private static byte[] body(WebResourceResponse r) throws Exception {
        assertEquals(200, r.getStatusCode());
        try (InputStream in = r.getData()) { return in.readAllBytes(); }
    }

    /**
     * Goes through the page's WebViewClient interceptor, as the WebView would for a request from
     * the page.
     */
    private static WebResourceResponse fetch(MainActivity a, String url) {
        return web(a).getWebViewClient().shouldInterceptRequest(web(a), req(url, false));
    }
}
