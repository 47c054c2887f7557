// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the check of a request's priority.
package f3;

import com.google.android.gms.location.Priority;

public final class m_2 {
    /** Rejects a priority that isn't one of the four Priority constants. */
    public static void a(int priority) {
        if (priority != Priority.PRIORITY_HIGH_ACCURACY && priority != Priority.PRIORITY_BALANCED_POWER_ACCURACY
                && priority != Priority.PRIORITY_LOW_POWER && priority != Priority.PRIORITY_PASSIVE)
            throw new IllegalArgumentException("priority " + priority + " must be a Priority.PRIORITY_* constant");
    }
}
