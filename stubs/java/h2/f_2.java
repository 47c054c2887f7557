// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the base of an API client: removes a listener
// registration and runs a call.
package h2;

import i2.k_2;
import i2.p_2;
import j3.o_2;

public abstract class f_2 {
    /** Removes the registration that the key names. */
    public abstract o_2 b(k_2 key, int methodKey);

    /** Runs a call and returns its task. */
    public abstract o_2 c(int method, p_2 call);
}
