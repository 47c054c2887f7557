// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): a request for one current location. The fused client
// stand-in reads its priority and duration; the other settings are accepted as given.
package f3;

import android.os.WorkSource;

public final class a_2 {
    public final int c;
    public final long d;

    public a_2(long maxUpdateAgeMillis, int granularity, int priority, long durationMillis,
            boolean bypass, int throttleBehavior, WorkSource workSource, Object clientIdentity) {
        this.c = priority;
        this.d = durationMillis;
    }
}
