// Stand-in for Google Play services location (a device service that no registry serves): a
// request for location updates. The fused client stand-in (c3.c_2) reads its priority and
// intervals; the other settings are accepted as the callers give them.
package com.google.android.gms.location;

import android.os.WorkSource;

/**
 * Unlike Play services, the builder checks neither the priority nor a negative interval and has no
 * setters, and the request keeps only the priority and two intervals.
 */
public final class LocationRequest {
  private final int priority;
  private final long intervalMillis, minUpdateIntervalMillis;

  public LocationRequest(int priority, long intervalMillis, long minUpdateIntervalMillis,
      long maxUpdateDelayMillis, long durationMillis, long maxUpdateAgeMillis, int maxUpdates,
      float minUpdateDistanceMeters, boolean waitForAccurateLocation, long fastestIntervalMillis,
      int granularity, int throttleBehavior, boolean bypass, WorkSource workSource,
      Object clientIdentity) {
    this.priority = priority;
    this.intervalMillis = intervalMillis;
    this.minUpdateIntervalMillis = minUpdateIntervalMillis;
  }

  public int getPriority() { return priority; }

  public long getIntervalMillis() { return intervalMillis; }

  public long getMinUpdateIntervalMillis() { return minUpdateIntervalMillis; }

  public static final class Builder {
    private final int priority;
    private final long intervalMillis;

    public Builder(int priority, long intervalMillis) {
      this.priority = priority;
      this.intervalMillis = intervalMillis;
    }

    public LocationRequest build() {
      return new LocationRequest(priority, intervalMillis, intervalMillis, intervalMillis,
          Long.MAX_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE, 0f, false, intervalMillis, 0, 0, false,
          null, null);
    }
  }
}
