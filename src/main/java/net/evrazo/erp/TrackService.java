package net.evrazo.erp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// TrackService — foreground service for duty tracking. While duty is on it listens
// to the GPS and network providers with one listener, keeps the best fix, and every
// interval (30s-15min, default 2min) queues a point and POSTs the queue (cap 1500,
// trimmed to the newest). Duty ends when the user stops it, after 16 hours, when
// the server answers on:false, or on a 401.
public class TrackService extends Service {

  static final String CH = "duty";
  /**
   * 57600000 ms is 16 hours, counted from trackSince and checked on every start and every tick.
   */
  private static final long MAX_MS = 57600000L;
  private static final int MAX_QUEUE = 1500;
  static final int NID = 7301;

  private HandlerThread thread;
  private Handler handler;
  private PowerManager.WakeLock wakeLock;
  private LocationManager locationManager;
  private Location best;           // best fix seen by the listener
  private long intervalMs = 120000;

  private final LocationListener locationListener = new LocationListener() {
    @Override public void onLocationChanged(Location l) {
      // Runs on the tracking thread's looper, the same thread as tick, so best is not read and
      // written concurrently.
      if (better(l, best)) best = l;
    }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  };

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      SharedPreferences p = Cfg.prefs(TrackService.this);
      // A missing trackSince reads as 0, so the elapsed time is huge and the service stops.
      if (!p.getBoolean("trackOn", false)
          || System.currentTimeMillis() - p.getLong("trackSince", 0) > MAX_MS) {
        p.edit().putBoolean("trackOn", false).apply();
        stopSelf();
        return;
      }
      awake(true);
      try {
        // If the listener's fix is missing or older than 10 minutes, try the cached
        // provider fixes; only a fix under 15 minutes old is recorded.
        Location f = best;
        if (f == null || System.currentTimeMillis() - f.getTime() > 600000) {
          try {
            for (String prov : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
              Location l = locationManager != null ? locationManager.getLastKnownLocation(prov) : null;
              if (l != null && better(l, f)) f = l;
            }
          } catch (Exception ignored) { /* no provider right now */ }
        }
        // A fix older than 15 minutes records no point, but send still runs so queued points keep
        // draining.
        if (f != null && System.currentTimeMillis() - f.getTime() < 900000) {
          JSONObject pt = new JSONObject();
          // "t" is the recording time, not the fix time, which can be up to 15 minutes older.
          pt.put("t", System.currentTimeMillis());
          pt.put("la", round(f.getLatitude()));
          pt.put("ln", round(f.getLongitude()));
          if (f.hasAccuracy()) pt.put("ac", Math.round(f.getAccuracy()));
          // Converts m/s to km/h with one decimal, e.g. 5 m/s gives 18.0.
          if (f.hasSpeed()) pt.put("sp", Math.round(f.getSpeed() * 3.6 * 10.0) / 10.0);
          int bat = battery(TrackService.this);
          if (bat >= 0) pt.put("bt", bat);
          add(TrackService.this, pt);
        }
        send(TrackService.this);
      } catch (Exception e) {
        Crash.note("track tick", e);
      } finally {
        awake(false);
      }
      // Re-read after send, because a 401 or on:false reply clears trackOn during this tick.
      if (Cfg.prefs(TrackService.this).getBoolean("trackOn", false))
        handler.postDelayed(this, intervalMs);
      else stopSelf();
    }
  };

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Either fine or coarse location permission is enough.
   */
  static boolean hasPermission(Context c) {
    return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  static void start(Context c, int intervalSec) {
    Context a = c.getApplicationContext();
    Cfg.prefs(a).edit().putBoolean("trackOn", true)
        .putLong("trackSince", System.currentTimeMillis())
        .putInt("trackIv", Math.max(30, Math.min(900, intervalSec))).apply();
    ContextCompat.startForegroundService(a, new Intent(a, TrackService.class));
  }

  static void stop(Context c) {
    Context a = c.getApplicationContext();
    Cfg.prefs(a).edit().putBoolean("trackOn", false).apply();
    a.stopService(new Intent(a, TrackService.class));
  }

  static JSONObject state(Context c) throws Exception {
    SharedPreferences p = Cfg.prefs(c);
    JSONObject s = new JSONObject();
    s.put("on", p.getBoolean("trackOn", false));
    s.put("perm", hasPermission(c));
    long last = p.getLong("trackLastSent", 0);
    // An empty string means nothing has been sent yet.
    s.put("last", last > 0
        ? new SimpleDateFormat("h:mm a", Locale.US)
            .format(new Date(last)) : "");
    s.put("queued", queue(c).length());
    LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    s.put("gps", lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
    return s;
  }

  static void flush(Context c) { send(c.getApplicationContext()); }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    SharedPreferences p = Cfg.prefs(this);
    // Permission is checked too; START_NOT_STICKY keeps the system from restarting a service that
    // should stay stopped.
    if (!p.getBoolean("trackOn", false) || !hasPermission(this)
        || System.currentTimeMillis() - p.getLong("trackSince", 0) > MAX_MS) {
      p.edit().putBoolean("trackOn", false).apply();
      stopSelf();
      return START_NOT_STICKY;
    }
    // Re-read on every start; ticks use the new value, but the listener keeps the minTime from its
    // first registration.
    intervalMs = p.getInt("trackIv", 120) * 1000L;
    try {
      // Location-typed foreground service on API 29+.
      ServiceCompat.startForeground(this, NID, notification(this),
          Build.VERSION.SDK_INT >= 29
              ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
    } catch (Exception e) {
      Crash.note("track foreground", e);
      stopSelf();
      return START_NOT_STICKY;
    }
    // A repeated start only refreshes the notification; the listener and the first tick are set up
    // once per thread.
    if (thread == null) {
      thread = new HandlerThread("gd-track");
      thread.start();
      handler = new Handler(thread.getLooper());
      listen();
      // First measurement after 20s, then every interval.
      handler.postDelayed(tick, 20000);
    }
    // A sticky restart delivers a null intent, which is fine because the intent is never read.
    return START_STICKY;
  }

  private void listen() {
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (locationManager == null) return;
    // Both providers feed the same listener at half the interval (at least 15s);
    // the best fix is kept, then seeded from the cached fixes.
    long minTime = Math.max(15000, intervalMs / 2);
    try {
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
            minTime, 0f, locationListener, thread.getLooper());
    } catch (Exception e) { Crash.note("track gps", e); }
    try {
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
            minTime, 0f, locationListener, thread.getLooper());
    } catch (Exception e) { Crash.note("track net", e); }
    try {
      for (String prov : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
        Location l = locationManager.getLastKnownLocation(prov);
        if (l != null && better(l, best)) best = l;
      }
    } catch (Exception ignored) {}
  }

  private void awake(boolean on) {
    try {
      if (on) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
          wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gd:track");
          // The 30s timeout frees the lock even if release is never reached; a fresh lock is made
          // on each tick.
          wakeLock.acquire(30000);
        }
      } else if (wakeLock != null && wakeLock.isHeld())
        wakeLock.release();
    } catch (Exception ignored) {}
  }

  @Override public void onDestroy() {
    try {
      if (locationManager != null) locationManager.removeUpdates(locationListener);
    } catch (Exception ignored) {}
    // Pending ticks are removed before the looper quits, so no tick runs after teardown.
    if (handler != null) handler.removeCallbacksAndMessages(null);
    if (thread != null) thread.quitSafely();
    thread = null;
    handler = null;
    try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); }
    catch (Exception ignored) {}
    super.onDestroy();
  }

  // A fix more than a minute newer wins, one more than a minute older loses;
  // otherwise the one with equal-or-better accuracy wins.
  private static boolean better(Location n, Location cur) {
    if (cur == null) return true;
    long dt = n.getTime() - cur.getTime();
    if (dt > 60000) return true;
    if (dt < -60000) return false;
    // Within the one-minute window, a fix without accuracy is replaced by anything, and a new fix
    // without accuracy never replaces one that has it.
    if (!cur.hasAccuracy()) return true;
    return n.hasAccuracy() && n.getAccuracy() <= cur.getAccuracy();
  }

  /**
   * Keeps 7 decimals, e.g. 12.345678912 becomes 12.3456789.
   */
  private static double round(double v) { return Math.round(v * 1e7) / 1e7; }

  private static int battery(Context c) {
    try {
      Intent i = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (i == null) return -1;
      int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // Converts level and scale to a percent, e.g. 45 of 50 gives 90; a missing or zero scale
      // gives -1.
      return level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : -1;
    } catch (Exception e) { return -1; }
  }

  // ── device-local queue (unsent points, oldest first, cap 1500) ────────────
  private static synchronized JSONArray queue(Context c) {
    try {
      // Stored text that fails to parse reads as an empty queue, and the next add overwrites it.
      return new JSONArray(Cfg.prefs(c).getString("trackQ", "[]"));
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  private static synchronized void add(Context c, JSONObject pt) {
    JSONArray q = queue(c);
    q.put(pt);
    // Keeps the newest 1500 points; with 1501 queued, index 0 is dropped.
    if (q.length() > MAX_QUEUE) {
      JSONArray kept = new JSONArray();
      for (int i = q.length() - MAX_QUEUE; i < q.length(); i++) kept.put(q.opt(i));
      q = kept;
    }
    Cfg.prefs(c).edit().putString("trackQ", q.toString()).apply();
  }

  private static void send(Context c) {
    JSONArray q = queue(c);
    if (q.length() == 0) return;
    // Without a device key, points stay queued and nothing is posted.
    if (Cfg.deviceKey(c).isEmpty()) return;
    JSONArray batch = new JSONArray();
    // At most 500 points per POST, so a full queue of 1500 needs three successful ticks or flushes
    // to drain.
    for (int i = 0; i < Math.min(500, q.length()); i++) batch.put(q.opt(i));
    Map<String, String> f = new HashMap<>();
    f.put("pts", batch.toString());
    Object[] r = Net.postJson(c, "/api/native.php?a=track", f);
    if ((Integer) r[0] == 200 && r[1] != null) {
      // Locks the same monitor as the static synchronized queue and add, so an add cannot land
      // between this read and the rewrite.
      synchronized (TrackService.class) {
        // Remove exactly the sent points (never the ones added while the POST flew).
        JSONArray cur = queue(c), rest = new JSONArray();
        // The sent points are the first batch.length() entries, because add only appends at the
        // end; points queued during the POST keep their place.
        for (int i = batch.length(); i < cur.length(); i++) rest.put(cur.opt(i));
        Cfg.prefs(c).edit().putString("trackQ", rest.toString())
            .putLong("trackLastSent", System.currentTimeMillis()).apply();
      }
      // A reply without "on" counts as true, so only an explicit false ends duty.
      if (!((JSONObject) r[1]).optBoolean("on", true)) {
        // Server says tracking is off: stop and drop the queue.
        Cfg.prefs(c).edit().putBoolean("trackOn", false)
            .putString("trackQ", "[]").apply();
        c.stopService(new Intent(c, TrackService.class));
      }
    } else if ((Integer) r[0] == 401) {
      Cfg.prefs(c).edit().putBoolean("trackOn", false).apply();
      c.stopService(new Intent(c, TrackService.class));
    }
  }

  // ── ongoing, low-priority duty notification ───────────────────────────────
  private static Notification notification(Context c) {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = c.getSystemService(NotificationManager.class);
      // The channel is created only when absent; its settings are not updated once it exists.
      if (nm != null && nm.getNotificationChannel(CH) == null) {
        NotificationChannel ch = new NotificationChannel(CH, "On duty",
            NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Shown while you are on field duty and your location is shared with the ERP");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
      }
    }
    PendingIntent open = PendingIntent.getActivity(c, NID,
        new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(Cfg.ORIGIN + "/index.php?r=duty"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(c, CH)
        .setSmallIcon(R.drawable.ic_stat_gd)
        .setColor(0xFF188038)
        .setContentTitle("On duty")
        .setContentText("Your location is shared with Example Company every 2 minutes. End duty in the app to stop.")
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setContentIntent(open)
        .build();
  }
}
