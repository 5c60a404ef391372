/*
 * Exercises MainActivity's navigation against a WebView shadowed by ShadowWebViewPage, which
 * records the scripts it is given and the javascript callbacks it evaluates. The tests cover cold
 * and warm starts with a target url, the back button, link handling through the GDNative plugin's
 * shouldOverrideLoad, and HTTP errors. They call the WebViewClient callbacks by hand and idle the
 * main looper so posted loads run, then read the last loaded url or the recorded scripts.
 */
package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2, 3 and 4: opening a target, links in the page, and a missing page. */
@Config(shadows = ShadowWebViewPage.class)
public class NavigationTest extends AppTest {

    @Test
    public void coldStartOpensTheTargetOnceThePageIsUp() {
        String target = Cfg.ORIGIN + "/index.php?r=chat&id=5";
        WebView w = web(launch(new Intent(app, MainActivity.class).putExtra("url", target)).get());
        // A cold start loads the origin first; the target is loaded only after the page reports it
        // has finished.
        assertEquals(Cfg.ORIGIN, shadowOf(w).getLastLoadedUrl());
        w.getWebViewClient().onPageFinished(w, w.getUrl());
        // The target load is posted, so it shows up only after the main looper idles.
        ShadowLooper.idleMainLooper();
        assertEquals(target, shadowOf(w).getLastLoadedUrl());
        // once there, the timed checks leave later navigation alone
        w.getWebViewClient().onPageFinished(w, target);
        w.loadUrl(Cfg.ORIGIN + "/index.php?r=tasks");
        // Idling 13 seconds runs any pending timed checks; the page loaded by hand must stay the
        // last load, so the checks do not pull back to the target once it was reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(Cfg.ORIGIN + "/index.php?r=tasks", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void warmStartReplacesThePageAndIgnoresForeignLinks() {
        ActivityController<MainActivity> c = launch(null);
        ShadowWebViewPage s = Shadow.extract(web(c.get()));
        String target = Cfg.ORIGIN + "/index.php?r=orders&id=9";
        // On a warm start the page is not reloaded; the target is applied by a location.replace
        // script, with the url quoted as JSON so it stays a string literal.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("url", target));
        assertTrue(s.scripts.contains("location.replace(" + JSONObject.quote(target) + ")"));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Cfg.ORIGIN + "/index.php?r=tasks")));
        assertTrue(s.scripts.contains("location.replace(" + JSONObject.quote(Cfg.ORIGIN + "/index.php?r=tasks") + ")"));
        s.scripts.clear();
        // A host that only begins with the portal's name is foreign: no recorded script may
        // mention it and the loaded url stays the origin.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example.evil.test/index.php?r=chat")));
        for (String js : s.scripts) assertFalse(js, js.contains("evil"));
        assertEquals(Cfg.ORIGIN, s.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryElseToTheBackground() {
        MainActivity a = launch(null).get();
        ShadowWebViewPage s = Shadow.extract(web(a));
        s.setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        // The back press first asks the page by script; answering false hands the press to native
        // handling, which goes back in WebView history.
        s.getLastEvaluatedJavascriptCallback().onReceiveValue("false"); // the page has no GDBack
        assertEquals(1, s.getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        s.setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        s.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // With no history left the press moves the task to the background instead of finishing the
        // activity.
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void pageLinksStayOrGoToTheSystem() {
        MainActivity a = launch(null).get();
        GDNativePlugin p = (GDNativePlugin) a.getBridge().getPlugin("GDNative").getInstance();
        // Launch records a start for the permission prompt, which is cleared so the next started
        // activity is the tel: one.
        shadowOf(a).clearNextStartedActivities(); // the permission prompt
        // Null for a same-origin link means the WebView is left to load it itself.
        assertNull(p.shouldOverrideLoad(Uri.parse(Cfg.ORIGIN + "/index.php?r=tasks")));
        assertTrue(p.shouldOverrideLoad(Uri.parse("tel:+15550100")));
        Intent tel = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:+15550100", tel.getDataString());
        // An intent: link whose scheme is https and whose host is the portal's becomes a load in
        // the WebView and starts no activity.
        assertTrue(p.shouldOverrideLoad(Uri.parse("intent://portal.example/index.php?r=chat&id=5#Intent;scheme=https;end")));
        ShadowLooper.idleMainLooper();
        assertEquals(Cfg.ORIGIN + "/index.php?r=chat&id=5", shadowOf(web(a)).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
        // an intent: link for another app leaves only as a browsable intent, never to a named component
        p.shouldOverrideLoad(Uri.parse("intent://scan/#Intent;scheme=zxing;component=com.example.scan/.Main;end"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertNull(out.getComponent());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void missingPageFallsBackToTheDashboardOnce() {
        WebView w = web(launch(null).get());
        WebResourceResponse gone = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        // Neither a 404 for the dashboard page itself nor one for a subresource (the false flag)
        // leads anywhere, so the origin stays the last load.
        w.getWebViewClient().onReceivedHttpError(w, req(Cfg.ORIGIN + "/index.php?r=dashboard", true), gone);
        w.getWebViewClient().onReceivedHttpError(w, req(Cfg.ORIGIN + "/img/logo.png", false), gone);
        ShadowLooper.idleMainLooper();
        assertEquals(Cfg.ORIGIN, shadowOf(w).getLastLoadedUrl());
        w.getWebViewClient().onReceivedHttpError(w, req(Cfg.ORIGIN + "/index.php?r=gone", true), gone);
        ShadowLooper.idleMainLooper();
        // A 404 for any other main-frame page sends the WebView to the dashboard with nf=1 added.
        assertEquals(Cfg.ORIGIN + "/index.php?r=dashboard&nf=1", shadowOf(w).getLastLoadedUrl());
    }
}
