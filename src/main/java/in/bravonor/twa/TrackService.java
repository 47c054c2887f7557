/*
 * Runs a foreground service that posts the device's location to a server RPC endpoint under a
 * share key until a stored end time. The static start, stop and wake helpers write or clear the
 * PREFS file and start or stop the service, and onStartCommand reads those settings back on every
 * start. begin() creates one handler thread. Location callbacks, one-shot fix results, the
 * periodic tick and wake-up sends run on that thread. Each accepted fix goes through onFix, which
 * moves an anchor to switch between moving and stopped modes and decides when to call send().
 * Progress goes to the STATS prefs and a rolling log, and finish() or onDestroy() tears everything
 * down through cleanup().
 */
package in.bravonor.twa;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.WorkSource;

import androidx.lifecycle.g0_2;

import c3.e_2;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.Priority;

import f3.a_2;
import f3.m_2;

import i2.k_2;
import i2.p_2;

import j2.u_2;

import j3.j_2;
import j3.n_2;
import j3.o_2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Foreground service that shares the phone's live location with the server under one
 * share key until a set time. Moving: high-accuracy updates every 10 s; stopped for
 * 3 min: balanced updates every 60 s. A timer checks health every 10 s (30 s when
 * stopped), resends the last fresh position once a minute and retries every 20 s after
 * a failed send. */
public class TrackService extends Service {

  /**
   * Shared by the static helpers and the service instance. onStartCommand calls begin() only while
   * this is false, so a second start command does not create a second thread or location
   * registration. stop(), finish(), onDestroy() and a failed foreground start reset it.
   */
  static volatile boolean running = false;

  /**
   * A fix older than this by its own timestamp is neither accepted by onFix nor resent by tick.
   */
  private static final long FRESH = 120000;
  /**
   * Base tick period: the tick runs every 10 s while moving and every 30 s (TICK * 3) while
   * stopped.
   */
  private static final long TICK = 10000;
  /**
   * Passed to startForeground on releases before Q.
   */
  public static final int NOTIFICATION_ID = 7301;
  static final String CHANNEL = "rwb_track_live";
  /**
   * Carried by the notification's "Stop sharing" action. onStartCommand handles it before showing
   * the notification or checking settings.
   */
  static final String ACTION_STOP = "in.bravonor.twa.TRACK_STOP";
  static final String ACTION_SHOW = "in.bravonor.twa.TRACK_SHOW";

  /** Sent by wake(): asks for a fresh fix and resends the last fresh position. */
  static final String ACTION_WAKE = "in.bravonor.twa.TRACK_WAKE";

  /**
   * Holds url, anon, key and until. stop() and finish() clear it, which makes later wake() calls
   * return early and lets ACTION_SHOW stop the service instead of reviving it.
   */
  static final String PREFS = "rwb_track";
  /**
   * Holds the started, fix, acc, lat, lng, provider, code, sent, error, stopped and why entries
   * written by this class.
   */
  static final String STATS = "rwb_track_stats";

  /** The rolling log, kept in its own prefs file. */
  static final String LOG = "rwb_track_log";

  /** Append one timestamped line to the rolling log, keeping the last 150 lines. */
  public static synchronized void log(Context ctx, String msg) {
    SharedPreferences p = ctx.getSharedPreferences(LOG, Context.MODE_PRIVATE);
    // The read, append and write happen under the class lock, so concurrent callers in this
    // process do not overwrite each other's lines.
    String txt = p.getString("log", "") + time(System.currentTimeMillis()) + " " + msg + "\n";
    int newlines = 0;
    for (int i = txt.length() - 1; i >= 0; i--) {
      if (txt.charAt(i) == '\n' && ++newlines > 150) { txt = txt.substring(i + 1); break; }
    }
    p.edit().putString("log", txt).apply();
  }

  private void log(String msg) { log(this, msg); }

  /**
   * Returns the whole log, or an empty string if nothing has been written since the last start().
   */
  public static String report(Context ctx) {
    return ctx.getSharedPreferences(LOG, Context.MODE_PRIVATE).getString("log", "");
  }

  /**
   * Creates a new formatter per call so no SimpleDateFormat, which is not thread-safe, is shared
   * between the threads that log. Only the local time of day is shown.
   */
  private static String time(long ms) {
    return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(ms));
  }

  /** Stores the share settings, resets stats and log, and starts the service. */
  public static void start(Context ctx, String url, String anon, String key, long until) {
    // apply() writes to disk later, but the in-memory values are visible at once to the service's
    // read in onStartCommand in the same process.
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString("url", url)
        .putString("anon", anon)
        .putString("key", key)
        .putLong("until", until)
        .apply();
    // clear() on an editor takes effect before its puts, whatever the call order, so "started"
    // survives while older stats are wiped.
    ctx.getSharedPreferences(STATS, Context.MODE_PRIVATE).edit().clear()
        .putLong("started", System.currentTimeMillis())
        .apply();
    ctx.getSharedPreferences(LOG, Context.MODE_PRIVATE).edit().clear().apply();
    log(ctx, "share started, until " + time(until));
    Intent intent = new Intent(ctx, TrackService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      com.google.firebase.messaging.e_2.m(ctx, intent);
      return;
    }
    ctx.startService(intent);
  }

  /**
   * Resets running and clears PREFS before stopService. This keeps onDestroy from logging
   * "destroyed by Android" and makes later wake() calls do nothing.
   */
  public static void stop(Context ctx) {
    log(ctx, "stopped from the app");
    running = false;
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    ctx.stopService(new Intent(ctx, TrackService.class));
  }

  /** On a wake-up push: restarts the service, or makes it send now, while a share is active. */
  public static void wake(Context ctx) {
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // A missing key or an end time already passed means no share is active, so a push neither
    // restarts nor pings.
    if (sp.getString("key", null) == null || sp.getLong("until", 0) < System.currentTimeMillis()) return;
    log(ctx, running ? "wake-up push: sending now" : "wake-up push: restarting");
    try {
      Intent intent = new Intent(ctx, TrackService.class).setAction(ACTION_WAKE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        com.google.firebase.messaging.e_2.m(ctx, intent);
        return;
      }
      ctx.startService(intent);
    } catch (Exception e) {
      log(ctx, "restart refused: " + e.getClass().getSimpleName());
    }
  }

  /**
   * Reloaded from PREFS on every onStartCommand, not only on the first start.
   */
  private String url, anon, key;
  private long until;

  private LocationManager lm; // fallback when the Google provider fails
  /**
   * Created once in begin(). All location, tick and send work is posted to this thread's looper,
   * which is why the fields below are not synchronized.
   */
  private Handler handler;
  private HandlerThread thread;
  /**
   * Acquired with a timeout around each send and released afterwards.
   */
  private PowerManager.WakeLock awake;

  private c3.c_2 fused;
  private Location anchor;   // reference spot: the rider counts as moving while it changes within 3 min
  /**
   * Time of the fix that last moved the anchor. The rider counts as moving while lastFixAt minus
   * this is under 3 min.
   */
  private long anchorAt = 0;
  /**
   * moving picks the request settings and tick period. asking allows one outstanding one-shot fix.
   * sending blocks re-entry into send(). failed switches sends to the 20 s retry rule.
   */
  private boolean moving = true, registered = false, asking = false, sending = false, failed = false;
  /**
   * All start at 0. On the first tick, quiet is therefore huge and askFix is called, but it
   * returns while the start request is still pending. The restart is held back because
   * registeredAt is only about 10 s old.
   */
  private long lastFixAt = 0, sentAt = 0, registeredAt = 0, triedAt = 0;
  /**
   * last is the newest accepted fix and the one tick resends. sent is the last fix the server
   * accepted, used for the 40 m distance check.
   */
  private Location last, sent;

  private final f3.c_2 fusedCb = new f3.c_2() {
    @Override public void onLocationResult(LocationResult result) {
      // Only the newest location of a batch is used, and a null batch result is ignored. The
      // trigger is null, so routine fixes are not logged.
      Location loc = result.getLastLocation();
      if (loc != null) onFix(loc, null);
    }
  };

  /**
   * Used only when the fused registration in request() throws. Fixes go to the same onFix path.
   */
  private final LocationListener gpsCb = new LocationListener() {
    @Override public void onLocationChanged(Location loc) { onFix(loc, null); }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) { log("location switched on"); }
    @Override public void onProviderDisabled(String provider) {
      log("location switched OFF on the phone");
      stat("error", "Location is switched off on the phone");
    }
  };

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      long now = System.currentTimeMillis();
      // The end time is checked on every tick. Returning here without reposting is the only way
      // this loop ends itself.
      if (now > until) { finish("time up"); return; }
      // no fix for a while: ask for one, and after a longer silence restart the updates
      long quiet = now - lastFixAt;
      // Example: while moving, 45 s without a fix triggers a one-shot request. While stopped, the
      // limits are 150 s for a request and 300 s for a restart.
      if (quiet > (moving ? 40000 : 150000)) askFix("GPS quiet " + quiet / 1000 + " s");
      // The registeredAt check allows at most one re-registration every 2 min, however long the
      // silence lasts.
      if (quiet > (moving ? 120000 : 300000) && now - registeredAt > 120000) {
        log("GPS quiet for 2 min: restarting GPS");
        request(moving);
      }
      // resend the last fresh position: every 20 s after a failure, else once a minute
      if (last != null && fresh(last)
          && (failed ? now - triedAt >= 20000 : now - sentAt >= 60000))
        send(last, failed ? "retry" : "heartbeat");
      else if (last != null && !fresh(last) && now - sentAt >= 60000)
        stat("error", "Waiting for GPS (no fresh position)");
      // Reposts itself with the period of the current mode, so a mode switch takes effect from the
      // next tick.
      handler.postDelayed(this, moving ? TICK : TICK * 3);
    }
  };

  /**
   * Returns null, so the service can only be started, not bound.
   */
  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    url = sp.getString("url", null);
    anon = sp.getString("anon", null);
    key = sp.getString("key", null);
    until = sp.getLong("until", 0);

    // The intent is null when Android restarts the sticky service, which is logged below.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_STOP.equals(action)) { stopFromNotification(); return START_NOT_STICKY; }
    // the notification's delete intent shows it again while sharing, but must not
    // revive a share that is already over
    if (ACTION_SHOW.equals(action) && !running && (url == null || until < System.currentTimeMillis())) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // The service goes foreground before the settings are checked. On failure, showNotification
    // has already called stopSelf.
    if (!showNotification()) return START_NOT_STICKY;
    // Example: an until of 10:00 checked at 10:01 fails here, and the service ends with "time up"
    // even though nothing was sent.
    boolean credOk = url != null && anon != null && key != null && until >= System.currentTimeMillis();
    if (!credOk) { finish("time up"); return START_NOT_STICKY; }
    // Only the first start calls begin(). Later starts just rebuild the notification, which is how
    // ACTION_SHOW reposts it after a swipe.
    if (!running) {
      running = true;
      if (intent == null) log("restarted by Android");
      begin();
    } else if (ACTION_WAKE.equals(action) && handler != null)
      handler.post(() -> {
        askFix("wake-up");
        if (last != null && fresh(last)) send(last, "wake-up");
      });
    // If Android kills the process, it restarts the service with a null intent, and the share
    // resumes from the stored PREFS.
    return START_STICKY;
  }

  /**
   * Returns false after stopping itself if going foreground threw. Callers then return
   * START_NOT_STICKY.
   */
  private boolean showNotification() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        com.google.firebase.messaging.e_2.x(nm);
      } catch (Exception ignored) {}
      if (com.google.firebase.messaging.e_2.v(nm) == null) {
        NotificationChannel ch = com.google.firebase.messaging.e_2.c();
        com.google.firebase.messaging.e_2.j(ch);
        com.google.firebase.messaging.e_2.t(ch);
        com.google.firebase.messaging.e_2.w(ch);
        com.google.firebase.messaging.e_2.y(ch);
        com.google.firebase.messaging.e_2.z(ch);
        nm.createNotificationChannel(ch);
      }
    }
    PendingIntent open = PendingIntent.getActivity(this, 0,
        getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop = PendingIntent.getService(this, 1,
        new Intent(this, TrackService.class).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // swiping the notification away sends ACTION_SHOW, which shows it again
    PendingIntent show = PendingIntent.getService(this, 2,
        new Intent(this, TrackService.class).setAction(ACTION_SHOW),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? com.google.firebase.messaging.e_2.b(this)
        : new Notification.Builder(this);
    // The icon is looked up by name at runtime. A result of 0 means no such drawable, so the app
    // icon is used instead.
    int icon = getResources().getIdentifier("ic_stat_rwb", "drawable", getPackageName());
    b.setSmallIcon(icon != 0 ? icon : getApplicationInfo().icon)
     .setContentTitle("Trackmate is sharing your live location")
     .setContentText("Tap to open the Trackmate App")
     .setOngoing(true)
     .setContentIntent(open)
     .setDeleteIntent(show)
     .setOnlyAlertOnce(true)
     .setShowWhen(true)
     .setWhen(System.currentTimeMillis())
     .setCategory(Notification.CATEGORY_SERVICE)
     .setVisibility(Notification.VISIBILITY_PUBLIC)
     .addAction(new Notification.Action.Builder(0, "Stop sharing", stop).build());
    // On S and later, asks for the notification to be shown at once instead of being deferred.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        g0_2.o(this, b.build());
      else startForeground(NOTIFICATION_ID, b.build());
    } catch (Exception e) {
      stat("error", "start: " + e.getClass().getSimpleName() + " " + e.getMessage());
      log("could not start: " + e.getClass().getSimpleName() + " " + e.getMessage());
      // Resets running so a later start command runs begin() again.
      running = false;
      stopSelf();
      return false;
    }
    return true;
  }

  private void begin() {
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // Not reference-counted, so repeated acquire(30000) calls in send do not stack, and one
    // release frees the lock.
    awake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "trackmate:track");
    awake.setReferenceCounted(false);

    // the battery optimization state is only reported in the log
    boolean exempt = pm.isIgnoringBatteryOptimizations(getPackageName());
    // The state is read once, when the service starts.
    log("service running" + (exempt ? "" : " · battery is RESTRICTED (Android may pause it)"));

    thread = new HandlerThread("trackmate-track");
    thread.start();
    handler = new Handler(thread.getLooper());
    // The first registration runs on the new thread, so its callbacks and the first tick start
    // there.
    handler.post(() -> {
      request(true);
      askFix("start"); // first fix right away, without waiting for the first tick
      handler.postDelayed(tick, TICK);
    });
  }

  /** Fused location updates. Moving: high accuracy every 10 s; stopped: balanced power
   * every 60 s. If the Google provider fails, falls back to the system LocationManager
   * (GPS only while moving, network always). */
  @SuppressLint("MissingPermission")
  private void request(boolean moving) {
    // Sets the mode here, so tick and askFix follow whatever request() was last called with.
    this.moving = moving;
    registered = true;
    registeredAt = System.currentTimeMillis();
    long interval = moving ? 10000 : 60000;
    try {
      // Created once and reused for every re-registration and one-shot request.
      if (fused == null) {
        fused = new c3.c_2(this, null, c3.c_2.k, h2.b_2.a_3, h2.e_2.c);
      }
      // drop the previous registration before registering with the new settings
      String listenerType = f3.c_2.class.getSimpleName();
      u_2.h("Listener must not be null", fusedCb);
      u_2.e(listenerType, "Listener type must not be empty");
      fused.b(new k_2(listenerType, fusedCb), 2418).i(e_2.d, c4.f_2.d);
      // Moving: interval 10 s, min 5 s, max delay 15 s. Stopped: 60 s, 30 s, 90 s. The min() and
      // max() below keep min ≤ interval ≤ max delay.
      int priority = moving ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY;
      u_2.a("intervalMillis must be greater than or equal to 0", interval >= 0);
      m_2.a(priority);
      long minInterval = moving ? 5000 : 30000;
      u_2.a("minUpdateIntervalMillis must be greater than or equal to 0, or IMPLICIT_MIN_UPDATE_INTERVAL",
          minInterval == -1 || minInterval >= 0);
      long maxDelay = moving ? 15000 : 90000;
      u_2.a("maxUpdateDelayMillis must be greater than or equal to 0", maxDelay >= 0);
      LocationRequest req = new LocationRequest(priority, interval,
          minInterval == -1 ? interval : Math.min(minInterval, interval),
          Math.max(maxDelay, interval),
          Long.MAX_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE, 0.0f, false, interval, 0, 0, false,
          new WorkSource(null), null);
      // Results arrive on the tracking thread's looper.
      fused.d(req, fusedCb, thread.getLooper());
      stat("provider", moving ? "riding" : "stopped");
    } catch (Throwable t) {
      try {
        if (lm == null)
          lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Removing first keeps repeated calls, such as on every mode switch, from stacking
        // registrations.
        lm.removeUpdates(gpsCb);
        if (moving)
          lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, gpsCb, thread.getLooper());
        // Wrapped separately, so a device without a network provider still keeps its GPS
        // registration.
        try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
            moving ? 30000 : 60000, 0, gpsCb, thread.getLooper()); } catch (Exception e) { /* no network provider */ }
        stat("provider", "gps");
      } catch (Exception e) {
        stat("error", "location: " + e.getMessage());
        log("location error: " + e.getMessage());
      }
    }
  }

  /** Asks the fused provider once for the current location. */
  @SuppressLint("MissingPermission")
  private void askFix(String trigger) {
    // Returns at once while a request is pending, or when the fused client was never created, for
    // example after the fallback was taken.
    if (asking || fused == null) return;
    asking = true;
    try {
      int priority = moving ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY;
      m_2.a(priority);
      a_2 request = new a_2(15000, 0, priority, 25000, false, 0, new WorkSource(null), null);
      p_2 call = p_2.b();
      call.d = new l4.c_2(3, request);
      call.c = 2415;
      o_2 task = fused.c(0, call.a());
      n_2 executor = j_2.a;
      // the results are handed over to the tracking thread
      task.c(executor, location -> handler.post(() -> onAskFixResult((Location) location, trigger)));
      task.b(executor, e -> handler.post(() -> onAskFixError(e)));
    } catch (Throwable t) { asking = false; }
  }

  private void onAskFixResult(Location l, String trigger) {
    // Cleared before onFix, so a send triggered by this fix does not block a new request.
    asking = false;
    if (l != null) onFix(l, trigger);
    else log("no GPS fix (" + trigger + ")");
  }

  private void onAskFixError(Exception e) {
    asking = false;
    log("GPS failed: " + e.getMessage());
  }

  private void onFix(Location loc, String trigger) {
    // only newer fixes count
    if (last != null && loc.getTime() <= last.getTime()) return;
    // while moving, a network fix within a minute of a GPS fix is less accurate: skip it
    if (moving && last != null && LocationManager.NETWORK_PROVIDER.equals(loc.getProvider())
        && LocationManager.GPS_PROVIDER.equals(last.getProvider())
        && loc.getTime() - last.getTime() < 60000) return;
    // Example: a cached fix 3 min old is logged as "old fix ignored (180 s)" and changes nothing.
    if (!fresh(loc)) {
      log("old fix ignored (" + (System.currentTimeMillis() - loc.getTime()) / 1000 + " s)"); return; }
    last = loc;
    lastFixAt = System.currentTimeMillis();
    getSharedPreferences(STATS, Context.MODE_PRIVATE).edit()
        .putLong("fix", lastFixAt)
        .putLong("acc", (long) loc.getAccuracy())
        .putString("lat", String.valueOf(loc.getLatitude()))
        .putString("lng", String.valueOf(loc.getLongitude()))
        .apply();
    // Streamed fixes pass a null trigger, so only one-shot fixes are logged.
    if (trigger != null) log("fix (" + trigger + ") ±" + Math.round(loc.getAccuracy()) + " m");
    float speed = loc.hasSpeed() ? loc.getSpeed() : 0;
    // a move counts only beyond the combined accuracy of both fixes (at least 60 m) or above 3 m/s
    float locAcc = loc.hasAccuracy() ? loc.getAccuracy() : 0;
    float anchorAcc = anchor != null && anchor.hasAccuracy() ? anchor.getAccuracy() : 0;
    // Example: with accuracies of 20 m and 30 m, noise is 60 m (the floor). With 50 m and 40 m,
    // the fix must be more than 90 m from the anchor to count.
    float noise = Math.max(60f, locAcc + anchorAcc);
    if (anchor == null || anchor.distanceTo(loc) > noise || speed > 3.0f) {
      anchor = loc;
      anchorAt = lastFixAt;
    }
    // Example: if the anchor last moved 2 min ago, the rider is still moving. After 3 min with no
    // move beyond the noise, the mode drops to stopped.
    boolean nowMoving = lastFixAt - anchorAt < 3 * 60000;
    if (nowMoving != moving) {
      log(nowMoving ? "moving again: GPS on" : "stopped (3 min): GPS off, Wi-Fi/mobile location every 60 s");
      // Re-registers only on a change, so steady fixes do not churn the location request.
      request(nowMoving);
    }
    // send when moved 40 m and 15 s passed while moving, or once a minute;
    // after a failure retry every 20 s
    long dt = lastFixAt - sentAt;
    // With nothing sent yet the distance is Float.MAX_VALUE, but the sent == null test below
    // already forces the first send.
    float dist = sent == null ? Float.MAX_VALUE : sent.distanceTo(loc);
    boolean retry = failed && System.currentTimeMillis() - triedAt >= 20000;
    // Example: moving, 45 m and 16 s since the last success → send. Stopped, any distance and 30 s
    // → no send. Failed and only 10 s since the attempt → no send.
    if (sent == null || retry || (!failed && (moving && dist >= 40 && dt >= 15000 || dt >= 60000)))
      send(loc, null);
  }

  private void send(Location loc, String trigger) {
    // Runs on the tracking thread and blocks it for up to the 10 s connect and 10 s read timeouts.
    // The flag stops re-entry.
    if (sending) return;
    sending = true;
    // Stamped before posting, so the 20 s retry gap is measured from the start of the attempt.
    triedAt = System.currentTimeMillis();
    // keep the CPU awake while the request is on its way
    try { if (awake != null) awake.acquire(30000); } catch (Exception ignored) {}
    try {
      JSONObject o = new JSONObject();
      o.put("p_key", key);
      o.put("p_lat", loc.getLatitude());
      o.put("p_lng", loc.getLongitude());
      o.put("p_acc", loc.hasAccuracy() ? Double.valueOf(Math.round(loc.getAccuracy())) : JSONObject.NULL);
      o.put("p_spd", loc.hasSpeed() ? Double.valueOf(loc.getSpeed()) : JSONObject.NULL);
      o.put("p_hdg", loc.hasBearing() ? Double.valueOf(loc.getBearing()) : JSONObject.NULL);
      String[] r = post("track_ping_key", o);
      // post() returns "0" for any exception, which takes the no-internet branch below.
      int code = Integer.parseInt(r[0]);
      stat("code", code);
      if (code > 0 && code < 300) {
        sent = loc;
        sentAt = System.currentTimeMillis();
        if (failed) log("sent again after no signal");
        failed = false;
        stat("sent", sentAt);
        stat("error", "");
        if (trigger != null && !"heartbeat".equals(trigger)) log("sent (" + trigger + ")");
        // the server answers "stopped" once the share has ended
        if (r[1].contains("stopped"))
          finish("stopped (from another phone, or time up)");
      } else {
        // log only the first failure in a row
        if (!failed) log(code == 0 ? "no internet: " + r[1] : "server " + code + ": " + r[1]);
        failed = true;
        stat("error", code == 0 ? "No internet (retrying every 20 s)" : "server " + code + ": " + r[1]);
      }
    } catch (Exception e) {
      // Covers JSON build errors and an unparsable code. Only the first failure in a row is
      // logged.
      if (!failed) log("send error: " + e.getMessage());
      failed = true;
      stat("error", "No internet (retrying every 20 s)");
    } finally {
      sending = false;
      try { if (awake != null && awake.isHeld()) awake.release(); } catch (Exception ignored) {}
    }
  }

  /** Calls a server RPC function with a JSON body. Returns the HTTP code (or "0" on an
   * exception) and the response text (at most about 400 chars) or the exception name. */
  private String[] post(String fn, JSONObject o) {
    try {
      // The RPC path is appended to the stored server URL, so fn names a server function.
      HttpURLConnection c = (HttpURLConnection) new URL(url + "/rest/v1/rpc/" + fn).openConnection();
      c.setRequestMethod("POST");
      c.setConnectTimeout(10000);
      c.setReadTimeout(10000);
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      // The anon value is sent both as apikey and as a bearer token.
      c.setRequestProperty("apikey", anon);
      c.setRequestProperty("Authorization", "Bearer " + anon);
      try (OutputStream os = c.getOutputStream()) {
        os.write(o.toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = c.getResponseCode();
      StringBuilder sb = new StringBuilder();
      // Replies of 400 or more are read from the error stream, which may be null, leaving the text
      // empty.
      InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
      if (is != null) try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
        String line;
        while ((line = br.readLine()) != null) if (sb.length() < 400) sb.append(line);
      }
      return new String[]{String.valueOf(code), sb.toString()};
    } catch (Exception e) {
      return new String[]{"0", e.getClass().getSimpleName()};
    }
  }

  private boolean fresh(Location loc) {
    // Compares the fix's own timestamp with the wall clock. Example: a fix from 119 s ago is
    // fresh, and one from 121 s ago is not.
    return System.currentTimeMillis() - loc.getTime() < FRESH;
  }

  /**
   * Written with apply(), so a crash right after may lose the latest value.
   */
  private void stat(String key, long value) {
    getSharedPreferences(STATS, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
  }

  private void stat(String key, String value) {
    getSharedPreferences(STATS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
  }

  private void stopFromNotification() {
    // tell the server on a background thread; the local stop happens regardless
    stat("stopped", System.currentTimeMillis());
    // The key is copied into a local for the background thread.
    String k = key;
    if (url != null && anon != null && k != null)
      new Thread(() -> {
        try {
          JSONObject o = new JSONObject();
          o.put("p_key", k);
          post("track_stop_key", o);
        } catch (Exception ignored) {}
      }).start();
    finish("stopped from the notification");
  }

  private void finish(String why) {
    // Running is reset and PREFS cleared before teardown, so a racing wake() or ACTION_SHOW cannot
    // revive this share.
    running = false;
    log("finished: " + why);
    stat("stopped", System.currentTimeMillis());
    stat("why", why);
    getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    cleanup();
    // Removes the notification, which was shown as ongoing and is reposted when swiped.
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    // Only logged; the service keeps running.
    log("app swiped away (sharing continues)");
    super.onTaskRemoved(rootIntent);
  }

  @Override public void onDestroy() {
    // Running still true means the stop came from neither stop() nor finish().
    if (running) log("service destroyed by Android");
    running = false;
    cleanup();
    super.onDestroy();
  }

  /**
   * finish() and then onDestroy() both call this. Fields are not nulled, so the second call
   * repeats the removals, and the isHeld check keeps it from releasing an unheld lock.
   */
  private void cleanup() {
    try {
      if (fused != null) {
        String listenerType = f3.c_2.class.getSimpleName();
        u_2.h("Listener must not be null", fusedCb);
        u_2.e(listenerType, "Listener type must not be empty");
        fused.b(new k_2(listenerType, fusedCb), 2418).i(e_2.d, c4.f_2.d);
      }
    } catch (Throwable ignored) {}
    try { if (lm != null) lm.removeUpdates(gpsCb); } catch (Exception ignored) {}
    if (handler != null) handler.removeCallbacksAndMessages(null);
    // quitSafely still runs messages already due but drops delayed ones; the earlier
    // removeCallbacks has already cleared the tick.
    if (thread != null) thread.quitSafely();
    if (awake != null && awake.isHeld()) awake.release();
  }
}
