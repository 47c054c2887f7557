package `in`.bravonor.twa

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.ExecutorCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.Executor

/** Drives the location-sharing service and the permission prompts it needs. */
@CapacitorPlugin(name = "RwbTrack")
class TrackPlugin : Plugin() {
  private var permCall: PluginCall? = null
  private var locCall: PluginCall? = null
  private var updLauncher: ActivityResultLauncher<IntentSenderRequest>? = null
  // Permission prompts and the location-enable prompt come back through
  // this plugin's own result launchers.
  private var locLauncher: ActivityResultLauncher<IntentSenderRequest>? = null
  private var oneLauncher: ActivityResultLauncher<String>? = null
  private var manyLauncher: ActivityResultLauncher<Array<String>>? = null

  override fun load() {
    // Launchers are registered here, while the activity is still being set up.
    // Location-services enable dialog.
    try {
      locLauncher = activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        handleLocationResult(it)
      }
    } catch (e: Exception) {
      // Without this launcher, ensureLocation() can't show the in-app prompt and opens the
      // Settings screen instead.
      locLauncher = null
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (nm != null) {
          com.google.firebase.messaging.e_2.l(nm)
          com.google.firebase.messaging.e_2.u(nm)
        }
      }
    } catch (ignored: Exception) {}
    try {
      // Both launchers ignore the granted map they return; permDone() reads every permission again
      // instead.
      manyLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permDone() }
      oneLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { permDone() }
    } catch (e: Exception) {
      // With no launcher, ask() resolves the current state without prompting.
      manyLauncher = null
      oneLauncher = null
    }
    // In-app update flow; its result isn't needed.
    try {
      updLauncher = activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { _ -> }
    } catch (e: Exception) {
      // Without it, playUpdate() never starts a flow, even with start:true.
      updLauncher = null
    }
  }

  private fun has(p: String): Boolean =
    context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

  private fun ignoring(): Boolean {
    // With no PowerManager the app counts as not exempt.
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
    return pm?.isIgnoringBatteryOptimizations(context.packageName) == true
  }

  // Is the device's location service switched on (independent of the permission).
  private fun locationOn(): Boolean = try {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Before API 28 there is no overall switch, so either the GPS or the network provider being
    // enabled counts as on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
    else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
  } catch (e: Exception) { true }

  private fun state(): JSObject = JSObject().apply {
    put("running", TrackService.running)
    put("battery", ignoring())
    put("version", 3)
    // counters and last values recorded by the tracking service
    try {
      val s = context.getSharedPreferences(TrackService.STATS, Context.MODE_PRIVATE)
      // Missing keys read as 0 or "". If any read throws, later keys and bgLocation are left out
      // of the result.
      for (k in arrayOf("started", "fix", "sent", "acc", "code", "stopped")) put(k, s.getLong(k, 0L))
      for (k in arrayOf("error", "provider", "lat", "lng", "why")) put(k, s.getString(k, ""))
      put("bgLocation", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
    } catch (ignored: Exception) {}
  }

  // resolve the caller with a fresh perms() once every requested one is decided.
  private fun permDone() {
    // Clear the slot before resolving, so a new ask() started from the resolve can't be resolved a
    // second time by this result.
    val c = permCall; permCall = null
    if (c != null) c.resolve(perms())
  }

  private fun ask(call: PluginCall, vararg permissions: String) {
    // Only one permission call can be held at a time, so any earlier caller is resolved with the
    // current state before being replaced; otherwise its promise would never settle.
    permCall?.let { it.resolve(perms()); permCall = null }
    try {
      // a single permission goes through the single-permission launcher
      val one = oneLauncher
      if (permissions.size == 1 && one != null) {
        permCall = call
        one.launch(permissions[0])
        return
      }
      val many = manyLauncher
      if (permissions.size > 1 && many != null) {
        permCall = call
        many.launch(arrayOf(*permissions))
        return
      }
    } catch (e: Exception) { permCall = null }
    // No launcher available — resolve so the page doesn't hang.
    call.resolve(perms())
  }

  private fun perms(): JSObject {
    val sdk = Build.VERSION.SDK_INT
    return JSObject().apply {
      put("sdk", sdk)
      put("fine", this@TrackPlugin.has(Manifest.permission.ACCESS_FINE_LOCATION))
      put("coarse", this@TrackPlugin.has(Manifest.permission.ACCESS_COARSE_LOCATION))
      put("background", sdk < Build.VERSION_CODES.Q || this@TrackPlugin.has(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
      val allowed = sdk < Build.VERSION_CODES.TIRAMISU || this@TrackPlugin.has(Manifest.permission.POST_NOTIFICATIONS)
      // Notifications count as on only when the Android 13+ permission is held and the app's
      // notifications are enabled. If the enabled check throws, that part counts as true.
      val notifs = allowed && try {
        NotificationManagerCompat.from(context).areNotificationsEnabled()
      } catch (e: Throwable) { true }
      put("notifications", notifs)
    }
  }

  @PluginMethod
  fun perms(call: PluginCall) { call.resolve(perms()) }

  @PluginMethod
  fun askLocation(call: PluginCall) {
    // Only fine location skips the prompt; coarse-only still asks for both, so the user can
    // upgrade to fine.
    if (has(Manifest.permission.ACCESS_FINE_LOCATION)) { call.resolve(perms()); return }
    ask(call, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
  }

  // background location can only be asked once foreground location is granted
  @PluginMethod
  fun askBackground(call: PluginCall) {
    // Resolve without asking below API 29, when background access is already held, or when neither
    // foreground permission is granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || has(Manifest.permission.ACCESS_BACKGROUND_LOCATION) || (!has(Manifest.permission.ACCESS_FINE_LOCATION) && !has(Manifest.permission.ACCESS_COARSE_LOCATION))) { call.resolve(perms()); return }
    ask(call, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
  }

  @PluginMethod
  fun askNotifications(call: PluginCall) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || has(Manifest.permission.POST_NOTIFICATIONS)) { call.resolve(perms()); return }
    ask(call, Manifest.permission.POST_NOTIFICATIONS)
  }

  // On the "play" channel only the app's details page is opened; elsewhere the
  // battery-exemption request sheet is shown directly.
  @PluginMethod
  fun battery(call: PluginCall) {
    try {
      // When the app is already exempt, nothing is opened.
      if (!ignoring() && "play" == channel()) {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      } else if (!ignoring()) {
        context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    } catch (e: Exception) {
      // If the targeted screen can't be opened, the general battery-optimisation list is tried
      // instead.
      try { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e2: Exception) {}
    }
    // This resolves right away, so "battery" reflects the state before the user acts in Settings.
    call.resolve(state())
  }

  @PluginMethod
  fun settings(call: PluginCall) {
    try {
      context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {}
    call.resolve(state())
  }

  /**
   * Make sure the system's "Location" switch is on, prompting to enable it
   * through Google Play services' in-app dialog if not. This is distinct from
   * the location permission above.
   *
   * Resolution is async (a system dialog), so the call is stored and resolved
   * from the ActivityResult in handleLocationResult. The resolved JSObject
   * carries { on, settings } — `settings` true means the Settings page was
   * opened instead (no resolvable prompt available).
   */
  @PluginMethod
  fun ensureLocation(call: PluginCall) {
    // This request only feeds the settings check, so the check asks for what high-accuracy updates
    // would need. The 10,000 ms interval is never used to receive fixes here.
    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L).build()
    val settingsRequest = LocationSettingsRequest.Builder().addLocationRequest(request).setAlwaysShow(true).build()
    try {
      val client = LocationServices.getSettingsClient(activity)
      client.checkLocationSettings(settingsRequest)
        .addOnSuccessListener {
          // Services are already on: resolve immediately, no dialog.
          call.resolve(JSObject().apply { put("on", true) })
        }
        .addOnFailureListener { e -> ensureLocationError(call, e) }
    } catch (e: Exception) {
      // If the settings client can't be obtained, read the switch directly.
      fallback(call)
    }
  }

  // The settings check failed. If it can be resolved with an in-app prompt,
  // launch it and hold the call (handleLocationResult resolves it). Otherwise
  // fall back to opening the Settings ▸ Location screen.
  private fun ensureLocationError(call: PluginCall, e: Exception) {
    val launcher = locLauncher
    if (e is ResolvableApiException && launcher != null) {
      try {
        // one outstanding prompt at a time — resolve any superseded caller
        val prev = locCall
        // The superseded caller gets the current switch state, because its prompt's result will
        // now go to the new call.
        if (prev != null) prev.resolve(JSObject().apply { put("on", locationOn()) })
        locCall = call
        launcher.launch(IntentSenderRequest.Builder(e.resolution.intentSender).build())
        return
      } catch (se: Exception) { /* couldn't launch — fall through to settings */ locCall = null }
    }
    fallback(call)
  }

  // last-resort path: open the Settings ▸ Location screen and report what we can
  private fun fallback(call: PluginCall) {
    val out = JSObject()
    val enabled = locationOn()
    out.put("on", enabled)
    if (!enabled) {
      try {
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        out.put("settings", true)
      } catch (e: Exception) {}
    }
    call.resolve(out)
  }

  // Result of the services-on prompt: resolve the held call; RESULT_OK or a
  // fresh read of the switch counts as on.
  private fun handleLocationResult(result: ActivityResult) {
    // A result with no held call is dropped, because that call was already resolved or superseded.
    val call = locCall ?: return
    locCall = null
    val out = JSObject()
    // A dismissed dialog still reports on when the switch was turned on some other way.
    out.put("on", result.resultCode == Activity.RESULT_OK || locationOn())
    call.resolve(out)
  }

  @PluginMethod
  fun start(call: PluginCall) {
    val url = call.getString("url"); val anon = call.getString("anon"); val key = call.getString("key")
    val untilRaw = call.data.opt("until")
    // until can be a number or a numeric string. A string goes through Double and then truncates,
    // so "1700000000000.9" becomes 1700000000000. Any other string or type gives null.
    val until = when (untilRaw) { is Number -> untilRaw.toLong(); is String -> untilRaw.toDoubleOrNull()?.toLong(); else -> null }
    // All four values are required. The rejection doesn't say which one is missing.
    if (url == null || anon == null || key == null || until == null) { call.reject("Missing sharing details"); return }
    try { TrackService.start(context, url, anon, key, until); call.resolve(state()) }
    catch (e: Exception) { call.reject(e.message ?: "Could not start sharing") }
  }

  @PluginMethod
  fun stop(call: PluginCall) { TrackService.stop(context); call.resolve(state()) }

  @PluginMethod
  fun status(call: PluginCall) { call.resolve(state()) }

  // diagnostics report from the tracking service
  @PluginMethod
  fun log(call: PluginCall) {
    call.resolve(JSObject().apply { put("log", TrackService.report(context)) })
  }

  /**
   * Check for an in-app update through the Play `AppUpdateManager`.
   * Resolves `available` and `build`; with `start:true` an immediate update
   * flow is launched when one is allowed. Failures resolve `available:false`
   * with the error message instead of rejecting.
   */
  @PluginMethod
  fun playUpdate(call: PluginCall) {
    // getBoolean can return null, which counts as false.
    val start = call.getBoolean("start", false) == true
    try {
      val mgr = AppUpdateManagerFactory.create(context)
      val task = mgr.appUpdateInfo
      task.addOnSuccessListener { info -> handleUpdateInfo(start, mgr, call, info) }
      task.addOnFailureListener { e ->
        call.resolve(JSObject().apply { put("available", false); put("error", e.message) })
      }
    } catch (e: Throwable) {
      call.resolve(JSObject().apply { put("available", false); put("error", e.message) })
    }
  }

  private fun handleUpdateInfo(start: Boolean, mgr: AppUpdateManager, call: PluginCall, info: AppUpdateInfo) {
    val out = JSObject()
    val availability = info.updateAvailability()
    // An update already in progress counts as available, so start:true launches the flow for it
    // again.
    val available = availability == UpdateAvailability.UPDATE_AVAILABLE ||
      availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
    out.put("available", available)
    out.put("build", info.availableVersionCode())
    val launcher = updLauncher
    if (available && start && launcher != null) {
      // Only immediate updates are started. When only a flexible update is allowed, the result
      // reports available without started.
      if (info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))) {
        try {
          mgr.startUpdateFlowForResult(info, launcher, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
          out.put("started", true)
        } catch (e: Exception) {
          out.put("error", e.message)
        }
      }
    }
    call.resolve(out)
  }

  @PluginMethod
  fun googleSignIn(call: PluginCall) {
    val clientId = call.getString("clientId"); val nonce = call.getString("nonce")
    // An empty clientId is rejected as well as a missing one. The nonce is optional.
    if (clientId.isNullOrEmpty()) { call.reject("Google sign-in isn't set up", "FAILED"); return }
    try {
      val options = listOf<CredentialOption>(GetSignInWithGoogleOption.Builder(clientId).apply {
        if (nonce != null) setNonce(nonce)
      }.build())
      val request = GetCredentialRequest(options)
      val credentialManager = CredentialManager.create(context)
      // This signal is never cancelled here, so the request runs until the user acts.
      val signal = CancellationSignal()
      // callbacks are delivered on the main thread
      val executor: Executor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        context.mainExecutor
      } else {
        ExecutorCompat.create(Handler(context.mainLooper))
      }
      credentialManager.getCredentialAsync(activity, request, signal, executor, object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        override fun onResult(result: GetCredentialResponse) {
          try {
            val credential = result.credential
            // Only a Google ID-token credential is accepted; any other credential type is
            // rejected.
            if (credential is CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL == credential.type) {
              val google = GoogleIdTokenCredential.createFrom(credential.data)
              call.resolve(JSObject().apply { put("idToken", google.idToken); put("email", google.id) })
            } else call.reject("Not a Google account", "FAILED")
          } catch (e: Throwable) { call.reject("Google sign-in: ${e.message}", "FAILED") }
        }
        override fun onError(e: GetCredentialException) {
          val cancelled = e is GetCredentialCancellationException
          // CANCELLED separates a dismissed sheet from a real failure. The exception's type is
          // used when there is no message.
          call.reject(e.message ?: e.type, if (cancelled) "CANCELLED" else "FAILED")
        }
      })
    } catch (e: Throwable) { call.reject("Google sign-in: ${e.message}", "FAILED") }
  }

  // build channel, and this install's version and installer
  @Suppress("DEPRECATION")
  @PluginMethod
  fun info(call: PluginCall) {
    val out = JSObject()
    out.put("channel", channel())
    try {
      val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      // longVersionCode exists from API 28; older devices get the int versionCode widened to long.
      out.put("build", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkgInfo.longVersionCode else pkgInfo.versionCode.toLong())
      out.put("version", pkgInfo.versionName)
    } catch (e: Exception) {}
    try {
      val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
      } else {
        context.packageManager.getInstallerPackageName(context.packageName)
      }
      // A null installer, for example when the source is unknown, is reported as "".
      out.put("installer", installer ?: "")
    } catch (e: Exception) {}
    call.resolve(out)
  }

  // which channel this build was made for, from the rwb_channel string
  // resource; "web" when the resource is absent.
  private fun channel(): String {
    val id = context.resources.getIdentifier("rwb_channel", "string", context.packageName)
    // getIdentifier returns 0 when the resource doesn't exist.
    return if (id != 0) context.getString(id) else "web"
  }

  // open this app's Play Store listing, falling back to the listing's web page
  @PluginMethod
  fun openStore(call: PluginCall) {
    val pkg = context.packageName
    try {
      context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
          .setPackage("com.android.vending")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    } catch (e: Exception) {
      try {
        context.startActivity(
          Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      } catch (e2: Exception) {
        // nothing handles a VIEW intent — nothing left to try
      }
    }
    // This resolves with no data whether or not anything opened.
    call.resolve()
  }
}
