package net.evrazo.erp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.PortalStub;

/** Common ground for the app's tests: the stub server, a logged-in device, and the app's joins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebViewProvider.class)
public abstract class AppTest {
    static final String KEY = "dev-key-1";
    PortalStub stub;
    Application app;

    @Before
    public void startStub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = PortalStub.start(0, System.getProperty("stub.data"), System.getProperty("stub.dir") + "/portal.p12");
        Cfg.prefs(app).edit().putString("base", Cfg.ORIGIN + ":" + stub.port()).putString("key", KEY).apply();
        // WorkManager keeps one static instance; each test gets its own, as the manifest's provider makes it.
        // androidx.startup and WorkManager also keep the first test's instances: both are dropped too.
        drop(AppInitializer.class, "sInstance");
        drop(WorkManagerImpl.class, "sDefaultInstance");
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    private static void drop(Class<?> c, String field) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void stopStub() { stub.stop(); }

    /** Starts the app as the launcher (or a notification, widget or share) would, with this intent. */
    ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webview);
        return Robolectric.buildActivity(MainActivity.class,
                intent != null ? intent : new Intent(app, MainActivity.class)).setup();
    }

    static WebView web(MainActivity a) { return a.getBridge().getWebView(); }

    /** The object the page reaches as window.GDAndroid. */
    static GDBridge page(MainActivity a) {
        return (GDBridge) shadowOf(web(a)).getJavascriptInterface("GDAndroid");
    }

    /** Hands a push to the app as FCM would. */
    void push(String payload) {
        Robolectric.setupService(GDMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("app@fcm").setData(Collections.singletonMap("p", payload)).build());
    }

    /** The first text view under v (screens here are built in code) that matches; null when none. */
    static TextView find(View v, Predicate<TextView> match) {
        if (v instanceof TextView && match.test((TextView) v)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), match);
                if (f != null) return f;
            }
        return null;
    }

    /** A request as the WebView hands it to its clients. */
    static WebResourceRequest req(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Two pushes, each asking for a foreground start of the service; the starts then reach it in
     * order, the first made stale by the second. The stale one stops only itself (its start id), so
     * the system keeps the service for the newer start.
     */
    <S extends Service> S staleThenNewer(Class<S> service, String first, String second) {
        push(first);
        Intent stale = shadowOf(app).getNextStartedService();
        push(second);
        Intent newer = shadowOf(app).getNextStartedService();
        ServiceController<S> c = Robolectric.buildService(service, stale).create().startCommand(0, 1);
        assertEquals(1, shadowOf(c.get()).getStopSelfId());
        return c.withIntent(newer).startCommand(0, 2).get();
    }

    JSONObject state() throws Exception { return new JSONObject(stub.state()); }

    /** True once a request waits at the stub's lock, which the test holds (synchronized (stub)). */
    static boolean stubHeld() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("portal-stub") && t.getState() == Thread.State.BLOCKED);
    }

    /** Waits (15 s at most) for work the app does on its own threads, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }
}
