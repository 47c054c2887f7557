// Stand-in for Google Play services location (a device service that no registry serves): the
// entry point to its clients.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
  private LocationServices() { }

  public static SettingsClient getSettingsClient(Activity activity) {
    return new SettingsClient(activity);
  }
}
