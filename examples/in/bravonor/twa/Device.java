/*
 * Drives MainActivity and TrackService from tests. Every action (call, fix, answer, pass) ends in
 * settle(), so its effects are in place when the method returns. settle() is the only place that
 * turns the application's queued startService and stopService records into calls on a
 * ServiceController. That controller is kept between calls, together with a rising start id.
 * kill() drops the controller, so the next queued start builds and creates a fresh service. Time
 * moves only through pass(), which ticks the shadow clock one second at a time and settles after
 * each tick.
 */
package in.bravonor.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** The phone around the app, under Robolectric: it launches MainActivity, passes the page's calls
 * to it, answers the system's prompts, delivers GPS fixes, lets time pass, and starts and stops
 * TrackService as Android would. */
public final class Device {
  /**
   * setup() takes the activity through create, start and resume before any plugin call reaches it.
   */
  public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  private ServiceController<TrackService> service;
  /**
   * Counts every onStartCommand delivered and is never reset, so a service created after kill()
   * sees ids that continue from the old one.
   */
  private int startId;

  /** A phone with Google Play services' fused location provider. */
  public Device() {
    // The fused provider is on from construction; a test that needs the system providers alone
    // removes it afterwards.
    shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
  }

  /** A page call to the RwbTrack plugin with its JSON data; what it sets off runs before it
   * returns. */
  public PluginCall call(String method, String data) throws JSONException {
    PluginCall call = activity.call("RwbTrack", method, new JSObject(data));
    // A call that resolves at once, or after looper work, is done on return; a call waiting on a
    // prompt stays pending until answer().
    settle();
    return call;
  }

  /** The running service, or null. */
  public TrackService service() { return service == null ? null : service.get(); }

  /** Runs what is due on every looper, and starts and stops the service as Android would. */
  public void settle() {
    // Three rounds let a short chain finish: a looper task starts the service, its onStartCommand
    // posts more work, and that work may stop it. A longer chain is left for the next settle.
    for (int round = 0; round < 3; round++) {
      for (Looper l : ShadowLooper.getAllLoopers()) {
        try {
          // idle() runs only tasks already due at the current shadow time; loopers whose thread
          // has ended are skipped.
          if (l.getThread().isAlive()) shadowOf(l).idle();
        } catch (IllegalStateException quit) {
          waitFor(l.getThread()); // the looper quit: its last task ends with its thread
        }
      }
      ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
      while (app.getNextStoppedService() != null) kill();
      Intent i;
      while ((i = app.getNextStartedService()) != null) {
        // Only the first start builds and creates the service; later starts go to the live one, as
        // Android delivers repeated startService calls.
        if (service == null) service = Robolectric.buildService(TrackService.class, i).create();
        service.withIntent(i).startCommand(0, ++startId);
      }
      // A service that called stopSelf is destroyed here rather than left running.
      if (service != null && shadowOf(service.get()).isStoppedBySelf()) kill();
    }
  }

  private static void waitFor(Thread t) {
    try {
      // Bounded at 5 s so a looper thread that never ends can't hang the test.
      t.join(5000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Android destroys the service. */
  public void kill() {
    // destroy() runs onDestroy; the controller is dropped either way, so service() then returns
    // null.
    if (service != null) service.destroy();
    service = null;
  }

  /** Time passes for the app, a second at a time: its clock and its timers. */
  public void pass(Duration d) {
    // Only whole seconds pass: a Duration of 1.5 s passes 1 s, and one under a second passes none.
    // Settling after each second fires timers at their own second, in order.
    for (long s = 0; s < d.getSeconds(); s++) {
      ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
      settle();
    }
  }

  /** The app's clock. */
  public static long now() { return ShadowSystem.currentTimeMillis(); }

  /** A fix from the phone's location hardware, taken at the given time. */
  public void fix(String provider, double lat, double lng, float acc, long time) {
    Location loc = new Location(provider);
    loc.setLatitude(lat);
    loc.setLongitude(lng);
    loc.setAccuracy(acc);
    loc.setTime(time);
    // The elapsed-realtime stamp is moved back by the fix's age, so a fix at now − 180 000 ms is
    // 180 s old by either clock.
    loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - (now() - time) * 1_000_000);
    LocationManager lm = activity.getSystemService(LocationManager.class);
    // Each fix goes to the fused provider and also to the named one, so listeners on either
    // receive it.
    shadowOf(lm).simulateLocation(LocationManager.FUSED_PROVIDER, loc);
    shadowOf(lm).simulateLocation(provider, loc);
    settle();
  }

  /** A GPS fix taken now. */
  public void fix(double lat, double lng, float acc) { fix(LocationManager.GPS_PROVIDER, lat, lng, acc, now()); }

  /** Answers the pending system prompt: a permission request (granted or denied) or the
   * location-services dialog (OK, turning location on, or cancelled). False when none is shown. */
  public boolean answer(boolean ok) {
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
    // Only activities started for a result count as prompts; plain startActivity intents are left
    // for getNextStartedActivity.
    if (prompt == null) return false;
    Intent data = new Intent();
    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) {
      String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      // Every permission in the request gets the same answer.
      int[] results = new int[names.length];
      Arrays.fill(results, ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      // Granting in the shadow application makes later permission checks agree with the result
      // delivered.
      if (ok) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
      data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
      // Permission results come back with RESULT_OK either way; a denial is carried in the results
      // array.
      shadow.receiveResult(prompt.intent, Activity.RESULT_OK, data);
    } else {
      // Any other prompt is taken as the location dialog, and OK turns the location switch on
      // before the result is delivered.
      if (ok) shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
      shadow.receiveResult(prompt.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }
    settle();
    return true;
  }
}
