/*
 * Runs TrackService through Device: fixes come from the shadow LocationManager, and sends go to an
 * RpcServer on loopback. Tests start a share with TrackService.start, move the app clock with pass
 * and feed fixes with fixAt. They then check what the server received and what the service wrote
 * to its STATS preferences and text log. Positions are metres north of a fixed point, converted
 * with M. Each test stops the share and settles, so the service is destroyed before the server
 * closes.
 */
package in.bravonor.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.RpcServer;

/** TrackService as Android runs it: fixes through the system LocationManager, sends to the server
 * stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest {
  /**
   * For example, fixAt(60) moves the latitude by 60 × M, about 0.00054°.
   */
  private static final double LAT = 52.37, LNG = 4.89, M = 1 / 111_200.0; // M: 1 m north in degrees
  private RpcServer server;
  private Device device;
  private Context ctx;

  @Before public void setUp() throws Exception {
    // The server answers 401 to any anon value other than this one, as serverRefusalIsRecorded
    // shows.
    server = new RpcServer(0, "anon");
    device = new Device();
    ctx = device.activity;
  }

  @After public void tearDown() {
    TrackService.stop(ctx);
    device.settle();
    server.close();
  }

  private void share(String anon, long forMs) {
    // until is measured on the app's shadow clock, so pass() moves the share toward its end.
    TrackService.start(ctx, "http://127.0.0.1:" + server.port(), anon, "k", Device.now() + forMs);
    device.settle();
  }

  private void share() { share("anon", 3_600_000); }

  private void pass(int seconds) { device.pass(Duration.ofSeconds(seconds)); }

  /** A GPS fix taken now, the given metres north of the start. */
  private void fixAt(double metres) { device.fix(LAT + metres * M, LNG, 10f); }

  private int pings() { return server.pings("k").size(); }

  private SharedPreferences stats() { return ctx.getSharedPreferences(TrackService.STATS, Context.MODE_PRIVATE); }

  private String log() { return TrackService.report(ctx); }

  private Notification notification() { return shadowOf(device.service()).getLastForegroundNotification(); }

  /** Taps "Stop sharing" and waits up to 5 s for the server call that the service makes on its own
   * thread. */
  private void stopFromNotification() throws Exception {
    notification().actions[0].actionIntent.send();
    device.settle();
    // Polls at most 100 × 50 ms, 5 s in all, and returns whether or not the stop arrived; callers
    // assert that themselves.
    for (int i = 0; i < 100 && !server.stopped("k"); i++) Thread.sleep(50);
  }

  @Test public void sharingPutsUpTheNotificationAndSendsFixes() {
    share();
    assertTrue(TrackService.running);
    Notification n = notification();
    assertEquals(TrackService.CHANNEL, n.getChannelId());
    assertEquals("Stop sharing", n.actions[0].title.toString());
    assertNotNull(n.deleteIntent);
    fixAt(0);
    // One fix sends one ping, and the server receives the latitude as a string.
    assertEquals(1, pings());
    assertEquals(LAT, Double.parseDouble(server.pings("k").get(0).get("p_lat")), 1e-9);
    assertEquals(200, stats().getLong("code", 0));
    assertEquals("riding", stats().getString("provider", ""));
    assertTrue(stats().getLong("sent", 0) > 0);
  }

  @Test public void movingSendsAfter40mAnd15s() {
    share();
    fixAt(0);                       // the first fix always goes
    pass(10); fixAt(60);            // 60 m but only 10 s
    assertEquals(1, pings());
    pass(6); fixAt(120);            // 120 m from the last send, 16 s
    assertEquals(2, pings());
    pass(15); fixAt(150);           // 15 s but only 30 m
    assertEquals(2, pings());
  }

  @Test public void standingStillSendsOnceAMinute() {
    share();
    // Fixes alternate between 0 and 5 m every 10 s for 80 s. None counts as a move, so only the
    // first fix and the minute send go.
    for (int s = 0; s <= 70; s += 10) { fixAt(s % 20 == 0 ? 0 : 5); pass(10); }
    assertEquals(2, pings());
  }

  @Test public void failedSendsOnlyRetryEvery20s() throws Exception {
    share();
    fixAt(0);
    int port = server.port();
    server.close();
    // 16 s after the first send and 100 m away, this send is due, but the closed port refuses it.
    pass(16); fixAt(100);
    assertEquals("No internet (retrying every 20 s)", stats().getString("error", ""));
    // A connection failure records code 0.
    assertEquals(0, stats().getLong("code", -1));
    assertTrue(log().contains("no internet: ConnectException"));
    server = new RpcServer(port, "anon");
    pass(10); fixAt(200);           // failed: a 100 m move doesn't send before 20 s
    assertEquals(0, pings());
    // The retry falls within these 15 s, 20 s after the failure at second 16.
    pass(15);                       // the retry
    assertEquals(1, pings());
    assertTrue(log().contains("sent again after no signal"));
    // A successful send clears the error to an empty string.
    assertEquals("", stats().getString("error", "x"));
  }

  @Test public void serverRefusalIsRecorded() {
    share("wrong", 3_600_000);
    fixAt(0);
    assertEquals(401, stats().getLong("code", 0));
    assertTrue(stats().getString("error", "").startsWith("server 401: "));
    // A refusal leaves the share running.
    assertTrue(TrackService.running);
  }

  @Test public void threeStillMinutesSwitchToStoppedModeAndAMoveBack() {
    share();
    // Fixes swing 20 m every 10 s for 200 s. That never counts as moving, so after three still
    // minutes the request drops to once a minute.
    for (int s = 0; s <= 190; s += 10) { fixAt(s % 20 == 0 ? 0 : 20); pass(10); }
    assertTrue(log().contains("stopped (3 min)"));
    assertEquals("stopped", stats().getString("provider", ""));
    LocationManager lm = ctx.getSystemService(LocationManager.class);
    assertEquals(60_000, shadowOf(lm).getLocationRequests(LocationManager.FUSED_PROVIDER).get(0).getIntervalMillis());
    // 300 m from the start counts as a move and brings riding mode back.
    pass(30); fixAt(300);
    assertTrue(log().contains("moving again"));
    assertEquals("riding", stats().getString("provider", ""));
  }

  @Test public void oldAndSecondRateFixesDontCount() {
    share();
    // A fix stamped 180 s ago is logged and is not stored as the current fix.
    device.fix(LocationManager.GPS_PROVIDER, LAT, LNG, 10f, Device.now() - 180_000);
    assertTrue(log().contains("old fix ignored (180 s)"));
    assertEquals(0, stats().getLong("fix", 0));
    fixAt(0);
    pass(30);
    // A network fix 500 m away, with 100 m accuracy, leaves the stored latitude at the GPS fix.
    device.fix(LocationManager.NETWORK_PROVIDER, LAT + 500 * M, LNG, 100f, Device.now());
    assertEquals(String.valueOf(LAT), stats().getString("lat", ""));
  }

  @Test public void timerSendsHeartbeatsAndAsksAgainWhenQuiet() {
    share();
    fixAt(0);
    // 80 s with no new fix passes the minute mark, so the timer sends again and logs GPS as quiet.
    pass(80);
    assertEquals(2, pings());       // heartbeat with the last fresh fix
    assertTrue(log().contains("no GPS fix (GPS quiet"));
    // At 140 s without a fix, heartbeats stop, the error asks for a fresh position and GPS is
    // restarted.
    pass(60);
    assertEquals(2, pings());       // the fix is 2 min old: no more heartbeats
    assertEquals("Waiting for GPS (no fresh position)", stats().getString("error", ""));
    assertTrue(log().contains("GPS quiet for 2 min: restarting GPS"));
  }

  @Test public void shareFinishesAtUntil() {
    share("anon", 30_000);
    // 40 s passes the 30 s end: the service stops itself, Device destroys it, and the stored key
    // is cleared.
    pass(40);
    assertFalse(TrackService.running);
    assertNull(device.service());
    assertEquals("time up", stats().getString("why", ""));
    assertNull(ctx.getSharedPreferences(TrackService.PREFS, Context.MODE_PRIVATE).getString("key", null));
  }

  @Test public void notificationStopTellsTheServer() throws Exception {
    share();
    stopFromNotification();
    assertNull(device.service());
    assertTrue(server.stopped("k"));
    assertTrue(log().contains("finished: stopped from the notification"));
  }

  @Test public void serverStoppedEndsTheShare() throws Exception {
    share();
    stopFromNotification();
    share();                        // the same key again: the server has ended it
    fixAt(0);
    // The server's reply to the first fix on an ended key stops the service and clears the stored
    // url.
    assertFalse(TrackService.running);
    assertEquals("stopped (from another phone, or time up)", stats().getString("why", ""));
    assertNull(ctx.getSharedPreferences(TrackService.PREFS, Context.MODE_PRIVATE).getString("url", null));
  }

  @Test public void swipedNotificationShowsAgainOnlyWhileSharing() throws Exception {
    share();
    Notification n = notification();
    // A swipe while sharing puts the notification up again.
    n.deleteIntent.send();
    device.settle();
    assertTrue(TrackService.running);
    assertNotNull(notification());
    TrackService.stop(ctx);
    device.settle();
    // The same swipe after stop leaves no service running.
    n.deleteIntent.send();
    device.settle();
    assertFalse(TrackService.running);
    assertNull(device.service());
  }

  @Test public void wakeRestartsOrSendsNowAndLeavesAnEndedShare() {
    share();
    fixAt(0);
    // A wake while sharing sends the last fix at once, a second ping.
    TrackService.wake(ctx);
    device.settle();
    assertEquals(2, pings());
    assertTrue(log().contains("sent (wake-up)"));
    // Destruction without a stop is logged as Android's doing.
    device.kill();
    assertTrue(log().contains("service destroyed by Android"));
    // With the share still stored but no service running, a wake starts it again.
    TrackService.wake(ctx);
    device.settle();
    assertTrue(TrackService.running);
    assertTrue(log().contains("wake-up push: restarting"));
    TrackService.stop(ctx);
    device.settle();
    String before = log();
    // After a stop, a wake leaves no service and adds nothing to the log.
    TrackService.wake(ctx);
    device.settle();
    assertNull(device.service());
    assertEquals(before, log());
  }

  @Test public void restartWithNullIntentRereadsTheShare() {
    share();
    device.kill();
    // Built outside Device, so settle() doesn't manage it and the test destroys it itself.
    TrackService s = Robolectric.buildService(TrackService.class).create().get();
    // A null intent is how Android restarts a sticky service; the share is read back from stored
    // preferences.
    s.onStartCommand(null, 0, 1);
    assertTrue(TrackService.running);
    assertTrue(log().contains("restarted by Android"));
    s.onDestroy();
  }

  @Test public void withoutTheFusedProviderTheSystemProvidersServe() {
    // With no fused provider, the service requests GPS and reports the provider as gps.
    shadowOf(ctx.getSystemService(LocationManager.class)).removeProvider(LocationManager.FUSED_PROVIDER);
    share();
    assertEquals("gps", stats().getString("provider", ""));
    fixAt(0);
    assertEquals(1, pings());
  }

  @Test public void logKeepsTheNewest150Lines() {
    for (int i = 1; i <= 160; i++) TrackService.log(ctx, "line " + i);
    String[] lines = TrackService.report(ctx).split("\n");
    assertEquals(150, lines.length);
    assertTrue(lines[0].endsWith(" line 11"));
    assertTrue(lines[149].endsWith(" line 160"));
  }
}
