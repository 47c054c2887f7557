/*
 * Puts the service in the foreground with TrackService's notification id and the location service
 * type, using the three-argument startForeground that API 29 added.
 */
package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import in.bravonor.twa.TrackService;

/** Needs API 29 or later: callers check the SDK level first. */
public abstract class g0_2 {
    public static void o(Service s, Notification n) {
        s.startForeground(TrackService.NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
