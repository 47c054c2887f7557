// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the fused location client. It hands on to the
// system LocationManager's fused provider: updates at the request's interval and priority, and
// single current fixes that give up after the request's duration. Like the system, it refuses a
// provider that the phone doesn't have.
package c3;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import f3.a_2;
import h2.f_2;
import i2.k_2;
import i2.p_2;
import j3.o_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Play services computes fused fixes itself; this class instead asks the platform's own fused
 * provider, which exists only from API 31 on, and throws when the phone lacks it.
 */
public class c_2 extends f_2 {
    /** The location API that this client serves. */
    public static final Object k = "LocationServices.API";

    private final LocationManager lm;
    private final Map<Object, LocationListener> updates = new HashMap<>();

    public c_2(Context context, Activity activity, Object api, h2.b_2 options, h2.e_2 settings) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Requests updates for the callback, delivered on the looper. */
    public o_2 d(LocationRequest request, f3.c_2 callback, Looper looper) {
        fused();
        Handler handler = new Handler(looper);
        LocationListener listener = loc -> callback.onLocationResult(new LocationResult(Collections.singletonList(loc)));
        android.location.LocationRequest r = new android.location.LocationRequest.Builder(request.getIntervalMillis())
                .setQuality(request.getPriority())
                .setMinUpdateIntervalMillis(request.getMinUpdateIntervalMillis())
                .build();
        synchronized (updates) {
            LocationListener old = updates.remove(callback);
            if (old != null) lm.removeUpdates(old);
            lm.requestLocationUpdates(LocationManager.FUSED_PROVIDER, r, handler::post, listener);
            updates.put(callback, listener);
        }
        return o_2.done(null);
    }

    @Override public o_2 b(k_2 key, int methodKey) {
        synchronized (updates) {
            LocationListener listener = updates.remove(key.b);
            if (listener != null) lm.removeUpdates(listener);
        }
        return o_2.done(null);
    }

    /** Runs a current-location call: its task gets the next fix, or null after the duration. */
    @Override public o_2 c(int method, p_2 call) {
        a_2 request = call.d.b;
        o_2 task = new o_2();
        Handler timer = new Handler(Looper.getMainLooper());
        LocationListener[] once = new LocationListener[1];
        Runnable timeout = () -> { lm.removeUpdates(once[0]); task.setResult(null); };
        once[0] = loc -> { lm.removeUpdates(once[0]); timer.removeCallbacks(timeout); task.setResult(loc); };
        try {
            android.location.LocationRequest r = new android.location.LocationRequest.Builder(0)
                    .setQuality(request.c)
                    .setMaxUpdates(1)
                    .build();
            fused();
            lm.requestLocationUpdates(LocationManager.FUSED_PROVIDER, r, Runnable::run, once[0]);
            timer.postDelayed(timeout, request.d);
        } catch (RuntimeException e) {
            task.setException(e);
        }
        return task;
    }

    private void fused() {
        if (!lm.hasProvider(LocationManager.FUSED_PROVIDER))
            throw new IllegalArgumentException("provider \"fused\" does not exist");
    }
}
