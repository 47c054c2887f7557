// Stand-in for Google Play services location (a device service that no registry serves): the
// location-settings check. It succeeds when the system location switch is on; otherwise it fails
// with a resolvable error whose resolution opens Settings > Location, or, on a phone with neither
// a GPS nor a network provider to switch on, with an error that no dialog can resolve.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Unlike Play services, the check ignores the request and reads only the system location switch,
 * and its resolution opens the Settings screen, not an in-app dialog.
 */
public final class SettingsClient {
  /** Play services' status code for settings that can't be changed to meet the request. */
  private static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
  private final Context context;

  SettingsClient(Context context) { this.context = context; }

  public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (lm.isLocationEnabled()) return Tasks.forResult(null);
    if (!lm.hasProvider(LocationManager.GPS_PROVIDER) && !lm.hasProvider(LocationManager.NETWORK_PROVIDER))
      return Tasks.forException(new ApiException(new Status(SETTINGS_CHANGE_UNAVAILABLE, "Location can't be switched on")));
    PendingIntent settings = PendingIntent.getActivity(context, 0,
        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
    return Tasks.forException(new ResolvableApiException(
        new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is switched off", settings)));
  }
}
