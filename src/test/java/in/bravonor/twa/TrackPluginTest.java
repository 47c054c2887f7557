/*
 * Calls each RwbTrack method through a fresh Device, then checks the resolved JSObject, the
 * intents the activity starts and the prompts it raises. The call() helper requires the call to be
 * done once Device has settled, so it suits methods that resolve without a prompt. Tests of
 * prompting methods use device.call and device.answer and read the result afterwards. Permission,
 * location, battery, Play update and credential state are set through shadows before each call.
 * Every test ends with a stop call, so a share started in one test can't carry into the next.
 */
package in.bravonor.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shadows.ShadowAppUpdateManagerFactory;
import shadows.ShadowCredentialManager;

/** Each RwbTrack method called the way the page calls it, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TrackPluginTest {
  private final Device device = new Device();
  private final Context ctx = device.activity;

  @After public void tearDown() throws Exception {
    // Device.call does not check the outcome, so this also runs after tests that never started a
    // share.
    device.call("stop", "{}");
  }

  private JSObject call(String method, String data) throws Exception {
    PluginCall c = device.call(method, data);
    // Fails, naming the method, when the call is still waiting, for example on a prompt nobody
    // answered.
    assertTrue(method + " settled", c.isDone());
    return c.getResult();
  }

  private void grant(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  /**
   * Takes and removes the next plain startActivity intent, so a later call sees only intents
   * started since.
   */
  private Intent opened() { return shadowOf(device.activity).getNextStartedActivity(); }

  private LocationManager lm() { return ctx.getSystemService(LocationManager.class); }

  @Test public void permsReadsEachPermission() throws Exception {
    JSObject p = call("perms", "{}");
    // The reported SDK is the one Robolectric runs here, 35.
    assertEquals(35, p.getInt("sdk"));
    // No permission is granted when a test starts.
    assertFalse(p.getBoolean("fine") || p.getBoolean("coarse") || p.getBoolean("background") || p.getBoolean("notifications"));
    grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    p = call("perms", "{}");
    assertTrue(p.getBoolean("fine") && p.getBoolean("notifications"));
    // Granting fine alone leaves coarse false: each is checked on its own.
    assertFalse(p.getBoolean("coarse"));
  }

  @Test public void askLocationPromptsAndResolvesWithTheAnswer() throws Exception {
    PluginCall c = device.call("askLocation", "{}");
    // The call waits for the prompt's answer.
    assertFalse(c.isDone());
    assertTrue(device.answer(true));
    // One granted prompt grants every permission it asked for, so fine and coarse both come back
    // true.
    assertTrue(c.getResult().getBoolean("fine") && c.getResult().getBoolean("coarse"));
    assertTrue(call("askLocation", "{}").getBoolean("fine"));   // held: no prompt
    // The second call raised no prompt, so there is nothing to answer.
    assertFalse(device.answer(true));
  }

  @Test public void deniedAndSupersededPromptsResolveWithTheCurrentState() throws Exception {
    PluginCall denied = device.call("askLocation", "{}");
    device.answer(false);
    assertFalse(denied.getResult().getBoolean("fine"));
    PluginCall first = device.call("askLocation", "{}");
    // A new prompt replaces the pending one; the earlier call resolves with the state at that
    // moment, still not granted.
    device.call("askNotifications", "{}");
    assertFalse(first.getResult().getBoolean("fine"));         // superseded before an answer
  }

  @Test public void askBackgroundNeedsForegroundLocationFirst() throws Exception {
    // Without foreground location the call resolves false at once and raises no prompt.
    assertFalse(call("askBackground", "{}").getBoolean("background"));
    assertFalse(device.answer(true));
    // Coarse alone is enough foreground location for the background request.
    grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    PluginCall c = device.call("askBackground", "{}");
    device.answer(true);
    assertTrue(c.getResult().getBoolean("background"));
  }

  @Test public void askNotificationsPrompts() throws Exception {
    PluginCall c = device.call("askNotifications", "{}");
    device.answer(true);
    assertTrue(c.getResult().getBoolean("notifications"));
  }

  @Test public void batteryOpensTheExemptionRequestUnlessExempt() throws Exception {
    // Resolves false and opens the exemption request for this package.
    assertFalse(call("battery", "{}").getBoolean("battery"));
    Intent i = opened();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
    assertEquals("package:in.bravonor.twa", i.getDataString());
    // Once the app is exempt, the call resolves true and starts nothing.
    shadowOf(ctx.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
    assertTrue(call("battery", "{}").getBoolean("battery"));
    assertNull(opened());
  }

  @Test public void settingsOpensTheAppDetails() throws Exception {
    // Resolves with running false, as no share is active, and opens this app's details screen.
    assertFalse(call("settings", "{}").getBoolean("running"));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().getAction());
  }

  @Test public void ensureLocationResolvesOnOrPrompts() throws Exception {
    // With the switch on, the call resolves at once.
    assertTrue(call("ensureLocation", "{}").getBoolean("on"));
    shadowOf(lm()).setLocationEnabled(false);
    PluginCall c = device.call("ensureLocation", "{}");
    // With the switch off, the call waits on the location dialog.
    assertFalse(c.isDone());
    device.answer(false);
    assertFalse(c.getResult().getBoolean("on"));
    c = device.call("ensureLocation", "{}");
    // The second call supersedes the first, which resolves with the switch still off; answering OK
    // then turns the switch on and resolves the second.
    PluginCall second = device.call("ensureLocation", "{}");
    assertFalse(c.getResult().getBoolean("on"));               // superseded: the switch as it is
    device.answer(true);
    assertTrue(second.getResult().getBoolean("on"));
  }

  @Test public void ensureLocationOpensSettingsWhenNoPromptCanHelp() throws Exception {
    // With the switch off and no GPS or network provider, no dialog is raised: the call resolves
    // at once with settings true and opens the location settings.
    shadowOf(lm()).setLocationEnabled(false);
    shadowOf(lm()).removeProvider(LocationManager.GPS_PROVIDER);
    shadowOf(lm()).removeProvider(LocationManager.NETWORK_PROVIDER);
    JSObject r = call("ensureLocation", "{}");
    assertFalse(r.getBoolean("on"));
    assertTrue(r.getBoolean("settings"));
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened().getAction());
  }

  @Test public void startStatusLogAndStop() throws Exception {
    // The JSON parser accepts the bare names unquoted; until is an hour ahead on the app clock.
    call("start", "{url:'http://127.0.0.1:9', anon:a, key:k, until:" + (Device.now() + 3_600_000) + "}");
    assertTrue(call("status", "{}").getBoolean("running"));
    // The service log records the start and, after stop, its reason.
    assertTrue(call("log", "{}").getString("log").contains("share started"));
    assertFalse(call("stop", "{}").getBoolean("running"));
    assertTrue(call("log", "{}").getString("log").contains("stopped from the app"));
  }

  @Test public void startTakesUntilAsNumberOrNumericString() throws Exception {
    // A numeric string is accepted and its fraction dropped: '4102444800000.9' is stored as
    // 4102444800000.
    call("start", "{url:u, anon:a, key:k, until:'4102444800000.9'}");
    assertEquals(4102444800000L, ctx.getSharedPreferences(TrackService.PREFS, Context.MODE_PRIVATE).getLong("until", 0));
    // A non-numeric until, or a missing key, rejects with the same message.
    for (String bad : new String[] {"{url:u, anon:a, key:k, until:'soon'}", "{url:u, anon:a, until:1}"}) {
      PluginCall c = device.call("start", bad);
      assertEquals("Missing sharing details", c.getErrorMessage());
    }
  }

  @Test public void playUpdateReportsAndStartsAnAllowedImmediateUpdate() throws Exception {
    // With no update on offer, available is false even when start is asked for.
    JSObject r = call("playUpdate", "{start:true}");
    assertFalse(r.getBoolean("available"));
    FakeAppUpdateManager store = ShadowAppUpdateManagerFactory.store(ctx);
    // A flexible-only update is reported but not started, so started is left out.
    store.setUpdateAvailable(42, AppUpdateType.FLEXIBLE);
    r = call("playUpdate", "{start:true}");
    assertTrue(r.getBoolean("available"));
    assertFalse(r.has("started"));
    store.setUpdateAvailable(42, AppUpdateType.IMMEDIATE);
    // An immediate update starts only when start is true; without it the call just reports.
    assertFalse(call("playUpdate", "{}").has("started"));
    r = call("playUpdate", "{start:true}");
    assertEquals(42, r.getInt("build"));
    assertTrue(r.getBoolean("started"));
    assertTrue(store.isImmediateFlowVisible());
  }

  @Test public void googleSignInOutcomes() throws Exception {
    // An empty clientId rejects before any credential request.
    PluginCall c = device.call("googleSignIn", "{clientId:''}");
    assertEquals("Google sign-in isn't set up", c.getErrorMessage());
    c = device.call("googleSignIn", "{clientId:web-client}");
    assertEquals("FAILED", c.getErrorCode());                  // no credential on the phone
    ShadowCredentialManager.setError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "dismissed"));
    // A user-cancelled error maps to the code CANCELLED.
    assertEquals("CANCELLED", device.call("googleSignIn", "{clientId:web-client}").getErrorCode());
    GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
        .setId("rider@example.com").setIdToken("id-token").build();
    // A Google ID token credential resolves with its token, and with its id as email.
    ShadowCredentialManager.setResponse(new GetCredentialResponse(new Credential(google.getType(), google.getData())));
    JSObject r = call("googleSignIn", "{clientId:web-client, nonce:n}");
    assertEquals("id-token", r.getString("idToken"));
    assertEquals("rider@example.com", r.getString("email"));
  }

  @Test public void infoReportsChannelBuildVersionAndInstaller() throws Exception {
    // The installing package that the package manager reports comes back as installer.
    shadowOf(ctx.getPackageManager()).setInstallSourceInfo(ctx.getPackageName(), "com.android.vending", "com.android.vending");
    JSObject r = call("info", "{}");
    // Expects channel web, build 1 and version 1.0 as built for these tests.
    assertEquals("web", r.getString("channel"));
    assertEquals(1, r.getLong("build"));
    assertEquals("1.0", r.getString("version"));
    assertEquals("com.android.vending", r.getString("installer"));
  }

  @Test public void openStoreOpensTheListing() throws Exception {
    call("openStore", "{}");
    Intent i = opened();
    // The listing opens as a market URI pinned to the Play Store package.
    assertEquals("market://details?id=in.bravonor.twa", i.getDataString());
    assertEquals("com.android.vending", i.getPackage());
  }
}
