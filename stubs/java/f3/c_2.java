// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the callback that receives location updates.
package f3;

import com.google.android.gms.location.LocationResult;

public abstract class c_2 {
    public void onLocationResult(LocationResult result) { }
}
