// Stand-in for Google Play services location (a device service that no registry serves): what a
// location-settings check asks for. The stand-in check (SettingsClient) reads the device's
// location switch, which every request here needs on.
package com.google.android.gms.location;

/**
 * Both setters drop their argument, unlike Play services, whose request keeps them.
 */
public final class LocationSettingsRequest {
  private LocationSettingsRequest() { }

  public static final class Builder {
    public Builder addLocationRequest(LocationRequest request) { return this; }

    public Builder setAlwaysShow(boolean show) { return this; }

    public LocationSettingsRequest build() { return new LocationSettingsRequest(); }
  }
}
