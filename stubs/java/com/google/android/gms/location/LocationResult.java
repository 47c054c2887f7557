// Stand-in for Google Play services location (a device service that no registry serves): the
// fixes of one delivery to a location callback.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
  private final List<Location> locations;

  public LocationResult(List<Location> locations) { this.locations = locations; }

  /** The newest fix of this delivery, or null when it has none. */
  public Location getLastLocation() {
    return locations.isEmpty() ? null : locations.get(locations.size() - 1);
  }
}
