package net.evrazo.erp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
	static boolean visible;
	static Shell shell;
	private long coldAt;
	/**
	 * Held weakly so this static reference never keeps a destroyed activity alive; overLock()
	 * simply does nothing once it is cleared.
	 */
	@SuppressLint("StaticFieldLeak")
	private static WeakReference<MainActivity> me = new WeakReference<>(null);

	/** Lets the current activity show over the lock screen and turn the screen on (or stops it). */
	static void overLock(boolean v) {
		final MainActivity a = me.get();
		// setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices skip
		// this.
		if (a == null || Build.VERSION.SDK_INT < 27) return;
		// overLock may be called from any thread, but window flags must be changed on the UI
		// thread.
		a.runOnUiThread(() -> {
			try { a.setShowWhenLocked(v); a.setTurnScreenOn(v); }
			catch (Exception ignored) {}
		});
	}

	private boolean inCreate; // onNewIntent can fire during super.onCreate
	private volatile String coldUrl; // target a cold start is still trying to reach
	private boolean coldAuthSent;
	private int coldTries;
	private ConnectivityManager.NetworkCallback netCb;

	/** Identity of the shown page for the cold-start check: the ?r= route plus its #id. */
	private static String routeOf(String url) {
		try {
			Uri u = Uri.parse(url);
			String r = u.getQueryParameter("r");
			// Examples: "/index.php?r=chat&id=5" gives "chat#5", "/" gives "dashboard", and
			// "/x/a.php" with no r gives "/x/a.php". A parse failure gives "".
			String path = u.getPath() == null ? "" : u.getPath();
			if (r == null || r.isEmpty())
				r = (path.endsWith("/index.php") || path.equals("/") || path.isEmpty()) ? "dashboard" : path;
			String id = u.getQueryParameter("id"); // pages with different ids are not the same page
			return r + (id != null ? "#" + id : "");
		} catch (Exception e) { return ""; }
	}

	/** Login/PIN/OTP/reauth/upgrade gates: the app is unlocking, not yet on the intended page. */
	private static boolean authPage(String url) {
		return url != null && (url.contains("/login.php") || url.contains("/pin.php") || url.contains("/otp.php")
				|| url.contains("/reauth.php") || url.contains("/upgrade.php"));
	}

	/** Re-asserts the cold-start target until the WebView shows its route, within a 30s window. */
	private void coldStep(final WebView wv) {
		final String want = coldUrl;
		if (want == null) return;
		// Once 30 seconds have passed since the start or the last auth gate, the target is
		// dropped.
		if (System.currentTimeMillis() - coldAt > 30000) { coldUrl = null; return; }
		String u = wv.getUrl();
		// only act while one of our own pages is shown
		if (u == null || !Cfg.ours(u)) return;
		// arrived at the target's route+id: done
		if (routeOf(u).equals(routeOf(want))) { coldUrl = null; return; }

		// an auth gate restarts the window and gets the target queued once
		if (authPage(u)) {
			// Time spent typing a login or PIN must not use up the window.
			coldAt = System.currentTimeMillis();
			// The target is queued only once per cold start, so repeated gate pages do not stack
			// loads behind the login.
			if (!coldAuthSent) { coldAuthSent = true; wv.post(() -> wv.loadUrl(want)); }
			return;
		}
		// not there yet: retry a few times, then give up
		if (coldTries++ < 3) wv.post(() -> wv.loadUrl(want)); else coldUrl = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Perf.created();
		registerPlugin(GDNativePlugin.class);
		inCreate = true;
		// The finally block clears inCreate even if super.onCreate throws, so later onNewIntent
		// calls are not ignored.
		try { super.onCreate(savedInstanceState); } finally { inCreate = false; }
		watchNet();
		me = new WeakReference<>(this);
		// re-created while a call is still pending: let the ring service know
		if (savedInstanceState != null && Pending.get(this) != null)
			RingService.step(this, "app screen re-created");
		Notif.channels(this);
		ToolsWidget.refresh(this);
		AlarmSaver.cleanOldWidgets(this);
		if (getBridge() != null) {
			// The first child of the content view is the bridge's root view, which Shell wraps.
			View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			shell = new Shell(this);
			shell.install(root);
			shell.setWeb(getBridge().getWebView());
			getBridge().addWebViewListener(new WebViewListener() {
				@Override public void onPageLoaded(WebView w) {
					Perf.loaded();
					// shell is static and may have been replaced or cleared by the time the
					// delayed call runs, so it is read again here.
					w.postDelayed(() -> { if (shell != null) shell.ready(); }, 120);
					Pending.afterLoad(MainActivity.this, w);
					// Every page load re-checks the cold-start target, alongside the timed checks
					// posted in handle().
					coldStep(w);
				}
			});
		}

		// Back: the page's GDBack() handles it first ("bg" = send the app to background);
		// otherwise go back in WebView history, else background the app.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override public void handleOnBackPressed() {
				final WebView wv = getBridge() != null ? getBridge().getWebView() : null;
				if (wv == null) { moveTaskToBack(true); return; }
				// evaluateJavascript hands back a JSON-encoded result: "true", "false" or "\"bg\""
				// (with quotes). A missing GDBack or a thrown error gives false.
				wv.evaluateJavascript("(function(){try{if(!window.GDBack)return false;var r=GDBack();return r==='bg'?'bg':!!r}catch(e){return false}})()",
					v -> {
						if ("true".equals(v)) return;     // handled by the page
						if ("\"bg\"".equals(v)) { MainActivity.this.moveTaskToBack(true); return; }
						if (wv.canGoBack()) wv.goBack(); else MainActivity.this.moveTaskToBack(true);
					});
			}
		});
		// This is the launch intent, so it is handled as a cold start.
		handle(getIntent(), true);
		// clear an update time that has already passed
		if (Cfg.prefs(this).getLong("updAt", 0) <= System.currentTimeMillis())
			Cfg.prefs(this).edit().putLong("updAt", 0).apply();
		// ask for the notification permission once per install
		if (Build.VERSION.SDK_INT >= 33
			&& ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
			&& !Cfg.prefs(this).getBoolean("askedNotif", false)) {
			// The flag is saved before asking, so a denial or a dismissed prompt is never asked
			// again.
			Cfg.prefs(this).edit().putBoolean("askedNotif", true).apply();
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.POST_NOTIFICATIONS}, GDBridge.REQ_NOTIF);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// during onCreate the intent is handled by onCreate itself
		if (inCreate) return;
		handle(intent, false);
	}

	private void handle(Intent intent, boolean cold) {
		if (intent == null) return;
		// "update" tapped in the update notification
		if (intent.getBooleanExtra("update", false)) {
			intent.removeExtra("update");
			androidx.core.app.NotificationManagerCompat.from(this).cancel(480000);
			getWindow().getDecorView().postDelayed(() -> Updater.check(this, true), 600);
		}
		// show over the lock screen only for an incoming call, or turn it off when nothing rings
		final boolean incoming = intent.getBooleanExtra("call", false);
		// When this is not a call and a call is still ringing, the flags are left as they are so
		// the ringing call stays over the lock screen.
		if (Build.VERSION.SDK_INT >= 27 && (incoming || RingService.ringing == 0)) {
			setShowWhenLocked(incoming); setTurnScreenOn(incoming);
		}
		if (incoming) RingService.step(this, "app opened" + (intent.getIntExtra("answerCall", 0) > 0 ? " to answer" : ""));
		if (intent.getIntExtra("answerCall", 0) > 0 && shell != null) shell.callCover(intent.getStringExtra("who"), intent.getBooleanExtra("video", false));
		int cancelId = intent.getIntExtra("cancel", 0);
		// answerCall is read into a local before the extra is removed, because the warm path below
		// still needs it.
		int answerCall = intent.getIntExtra("answerCall", 0);
		intent.removeExtra("answerCall"); // a re-delivery must not answer again
		if (incoming) RingService.opened(this, 0);
		// the tapped notification belongs to the ringing call: stop it as answered
		if (cancelId != 0 && RingService.ringing != 0 && cancelId == Notif.callId(RingService.ringing))
			RingService.stop(this, RingService.ringing, "answer");
		if (cancelId != 0) androidx.core.app.NotificationManagerCompat.from(this).cancel(cancelId);
		int threadId = intent.getIntExtra("thread", 0);
		if (threadId > 0) Notif.clearThread(this, threadId);
		// content shared into the app from another app
		if (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			shared(intent, cold);
			return;
		}
		// on a cold start without a url extra, take the pending call's address from the store
		String url = intent.getStringExtra("url");
		if (url == null && cold) {
			JSONObject pend = Pending.get(this);
			if (pend != null) {
				url = Cfg.abs(pend.optString("url"));
				RingService.step(this, "call address from the app's store");
				if (shell != null) shell.callCover(intent.getStringExtra("who"), false);
			}
		}
		// a tapped link (VIEW intent)
		if (url == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
			url = intent.getData().toString();
		// consume the target so a re-delivered intent doesn't open it again
		intent.removeExtra("url");
		intent.setData(null);
		// Only the app's own URLs are opened, and only when the bridge exists.
		if (url == null || !Cfg.ours(url) || getBridge() == null) return;
		WebView wv = getBridge().getWebView();
		if (cold) {
			// cold start: let coldStep() drive the navigation, with checks at 6s and 12s
			coldUrl = url;
			coldAt = System.currentTimeMillis();
			// A new cold target resets the retry count and the one-time auth load.
			coldTries = 0;
			coldAuthSent = false;
			final String burl = url; // a later intent replaces this target
			// A timed check runs only if no later intent has replaced this target.
			wv.postDelayed(() -> { if (burl.equals(coldUrl)) coldStep(wv); }, 6000);
			wv.postDelayed(() -> { if (burl.equals(coldUrl)) coldStep(wv); }, 12000);
			return;
		}
		// warm start: replace in place when one of our pages is shown, else load
		final String cur = wv.getUrl();
		// JSONObject.quote yields a quoted, escaped JS string literal, so the URL cannot break out
		// of the call.
		final String replace = "location.replace(" + JSONObject.quote(url) + ")";
		if (cur != null && Cfg.ours(cur)) {
			if (answerCall > 0) {
				// let the page answer the call itself; navigate only if it can't
				wv.evaluateJavascript("(function(){try{return !!(window.GDCallAction&&GDCallAction('answer',"
					+ answerCall + "))}catch(e){return false}})()", v -> {
						// v is "true" only when GDCallAction exists and returned something truthy.
						// Anything else falls back to navigating.
						if (!"true".equals(v)) wv.evaluateJavascript(replace, null);
					});
				return;
			}
			wv.evaluateJavascript(replace, null);
			return;
		}
		// A foreign page or no page gets a full load instead of location.replace.
		wv.loadUrl(url);
	}

	/** Stages files and text shared into the app (files served through Handoff tokens, up to 30)
	 *  in GDBridge.sharePending and opens the chat send screen with ?share=1. */
	private void shared(Intent intent, boolean cold) {
		ArrayList<Uri> uris = new ArrayList<>();
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (many != null) uris.addAll(many);
		} else {
			Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (one != null) uris.add(one);
		}
		// ClipData is read only when the stream extras gave nothing, so the same URI is not added
		// twice.
		if (uris.isEmpty() && intent.getClipData() != null) // some apps hand the URI in ClipData
			for (int i = 0, n = intent.getClipData().getItemCount(); i < n; i++) {
				Uri uri = intent.getClipData().getItemAt(i).getUri();
				if (uri != null) uris.add(uri);
			}
		try {
			JSONArray files = new JSONArray();
			for (Uri source : uris) {
				// At most 30 files are staged. Any further URIs are skipped.
				if (files.length() >= 30) break;
				String[] meta = Handoff.meta(this, source);
				// The size is -1 when it is unknown or not a number.
				long size; try { size = Long.parseLong(meta[1]); } catch (Exception e) { size = -1; }
				// always serve under some name
				String filename = meta[0].isEmpty() ? "file" : meta[0];
				String mime = Handoff.mime(this, source, filename);
				String token = Handoff.put(new Handoff.Item(source, null, filename, mime, size));
				Handoff.picked(new Uri[]{ source });
				files.put(new JSONObject().put("url", Handoff.url(token)).put("name", filename).put("mime", mime).put("size", size));
			}
			CharSequence caption = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			String message = caption == null ? "" : caption.toString().trim();
			// nothing to stage
			if (files.length() == 0 && message.isEmpty()) return;
			GDBridge.sharePending = new JSONObject().put("files", files).put("text", message);
		} catch (Exception e) {
			android.util.Log.w("GD", "share", e);
			return;
		}
		// strip the share action so the intent can't be handled again
		intent.setAction(Intent.ACTION_MAIN);
		if (getBridge() == null) return;
		WebView wv = getBridge().getWebView();
		final String sendUrl = Cfg.base(this) + "/index.php?r=chat&share=1";
		// On a cold start the load waits 50 ms and is not run immediately.
		if (cold) wv.postDelayed(() -> wv.loadUrl(sendUrl), 50);
		else wv.loadUrl(sendUrl);
	}

	@Override
	public void onResume() {
		super.onResume();
		visible = true;
		GDBridge.resumed();
		Updater.check(this, false);
		lockScreenOnce();
		// bring the alarm screen back while an alarm is still sounding
		if (AlarmService.ringing != 0 && Ringer.ringing()) AlarmService.showScreen(this);
	}

	/** Android 14+: once per install, offers the settings page for full-screen call notifications
	 *  when that access isn't granted. The flag is set before the dialog is shown. */
	private void lockScreenOnce() {
		// Full-screen intent access needs a user grant only from API 34. Older devices and repeat
		// runs return here.
		if (Build.VERSION.SDK_INT < 34 || Cfg.prefs(this).getBoolean("fsAsked", false)) return;
		android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
		if (nm == null || nm.canUseFullScreenIntent()) return; // already granted
		// The flag is saved before the dialog, so a dismissal also counts as the one time.
		Cfg.prefs(this).edit().putBoolean("fsAsked", true).apply();
		new android.app.AlertDialog.Builder(this)
			.setTitle("Calls on the locked screen")
			.setMessage("Allow Sample Suite to show calls on the locked screen, like WhatsApp.")
			.setPositiveButton("Allow", (d, w) -> {
				try { startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
					android.net.Uri.parse("package:" + getPackageName()))); }
				catch (Exception ignored) {}
			}).setNegativeButton("Not now", null).show();
	}

	@Override
	public void onStart() {
		super.onStart();
		GDBridge.js("window.GDAppVis&&GDAppVis(true)");
	}

	@Override
	public void onStop() {
		super.onStop();
		visible = false;
		// persist cookies when going to the background
		try { android.webkit.CookieManager.getInstance().flush(); } catch (Exception ignored) {}
		GDBridge.js("window.GDAppVis&&GDAppVis(false)");
		GDBridge.ringFromPage(this);
	}

	@Override
	public void onDestroy() {
		CallService.stop(this);
		try {
			if (netCb != null) ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb);
		} catch (Exception ignored) {}
		netCb = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		visible = false;
	}

	// Mirrors the system's default-network state into the WebView's online flag.
	private void watchNet() {
		try {
			final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// A callback that is already registered is not registered twice.
			if (cm == null || netCb != null) return;
			netCb = new ConnectivityManager.NetworkCallback() {
				@Override public void onAvailable(Network n) { setNet(true); }
				@Override public void onLost(Network n) {
					// still online if another network is active
					Network active = cm.getActiveNetwork();
					// The default network can be lost while another network is already active. The
					// app stays online only if the active network differs from the lost one.
					setNet(active != null && !active.equals(n));
				}
			};
			cm.registerDefaultNetworkCallback(netCb);
			Network active = cm.getActiveNetwork(); // initial state
			setNet(active != null);
		} catch (Exception ignored) {}
	}

	private void setNet(final boolean on) {
		// Network callbacks arrive off the main thread, but the WebView must be touched on the UI
		// thread.
		runOnUiThread(() -> {
			try { if (getBridge() != null && getBridge().getWebView() != null)
					getBridge().getWebView().setNetworkAvailable(on); } catch (Exception ignored) {}
		});
	}

	// Forward the voice-input result to the bridge.
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// Other request codes are handled only by the superclass.
		if (req == GDBridge.REQ_LISTEN) GDBridge.listenResult(res, data);
	}

	// Granted only if every requested permission was granted.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as from a cancelled request, counts as not granted.
		boolean granted = grantResults.length > 0;
		for (int g : grantResults) granted = granted && g == PackageManager.PERMISSION_GRANTED;
		GDBridge.permissionResult(requestCode, granted);
	}
}
