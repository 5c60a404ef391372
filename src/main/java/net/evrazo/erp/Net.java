package net.evrazo.erp;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Native form-encoded HTTP POSTs to the app's own server.
 */
final class Net {
	private Net() {}

	/** Blocking POST; returns the HTTP code (0 on failure). */
	static int postNow(Context ctx, String a, java.util.Map<String, String> fields) {
		// The code is stored boxed, so this cast unboxes it. It is 0 when the request failed.
		return (int) post(ctx, a, fields, 8000, 10000)[0];
	}

	/** [0] = HTTP code (0 on failure), [1] = parsed JSON body or null. */
	static Object[] postJson(Context ctx, String a, java.util.Map<String, String> fields) {
		// The timeouts are short (4s connect / 4s read).
		Object[] r = post(ctx, a, fields, 4000, 4000);
		org.json.JSONObject j = null;
		// A body that is not a JSON object leaves j null, but the HTTP code is still returned.
		try { if (r[1] != null) j = new org.json.JSONObject((String) r[1]); } catch (Exception ignored) {}
		return new Object[]{ r[0], j };
	}

	/** POST with no fields and long timeouts (10s connect / 15s read). */
	static Object[] postLong(Context ctx, String a) { return post(ctx, a, null, 10000, 15000); }

	/** POST with fields and long timeouts (10s connect / 15s read). */
	static Object[] postForm(Context ctx, String a, java.util.Map<String, String> fields) {
		return post(ctx, a, fields, 10000, 15000);
	}

	private static Object[] post(Context ctx, String a, java.util.Map<String, String> fields,
								 int connMs, int readMs) {
		HttpURLConnection c = null;
		try {
			// a is a path plus query appended to the configured base URL.
			c = (HttpURLConnection) new URL(Cfg.base(ctx) + a).openConnection();
			c.setRequestMethod("POST");
			c.setConnectTimeout(connMs);
			c.setReadTimeout(readMs);
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			c.setRequestProperty("X-GD-Device", Cfg.deviceKey(ctx));
			c.setRequestProperty("User-Agent", "SampleSuite/1.0 (Android)");
			StringBuilder body = new StringBuilder();
			if (fields != null)
				for (java.util.Map.Entry<String, String> e : fields.entrySet()) {
					// This builds a body like "k1=v1&k2=v2", with both sides URL-encoded. A null
					// value is sent as an empty string.
					if (body.length() > 0) body.append('&');
					body.append(java.net.URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(java.net.URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
				}
			try (java.io.OutputStream os = c.getOutputStream()) {
				os.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			}
			int code = c.getResponseCode();
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			// Codes of 400 and up carry their body on the error stream, which may be null.
			java.io.InputStream in = (code < 400) ? c.getInputStream() : c.getErrorStream();
			if (in != null) try (java.io.InputStream i = in) { // keep at most 64 KB of the body
				byte[] buf = new byte[2048];
				for (int n; (n = i.read(buf)) != -1;) {
					// Reading continues past the cap to drain the stream. The last chunk written
					// can push the size up to 67583 bytes.
					if (bos.size() < 65536) bos.write(buf, 0, n);
				}
			}
			// the server rejected the device key: drop it
			if (code == 401) Cfg.prefs(ctx).edit().remove("key").apply();
			// The cut at 64 KB can split a multi-byte character at the end of the text.
			return new Object[]{ code, bos.toString("UTF-8") };
		} catch (Exception e) {
			// Any failure, including a timeout, gives code 0 and a null body.
			return new Object[]{ 0, null };
		} finally {
			if (c != null) c.disconnect();
		}
	}

	/** Fire-and-forget native API call on its own thread. */
	static void post(Context ctx, final String action, final java.util.Map<String, String> fields) {
		final Context app = ctx.getApplicationContext();
		// The result code is discarded, and the application context keeps this thread from holding
		// an activity.
		new Thread(() -> postNow(app, "/api/native.php?a=" + action, fields)).start();
	}
}
