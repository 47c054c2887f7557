// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the builder of an API call, which h2.f_2.c runs.
package i2;

public final class p_2 {
    /** What the call does. */
    public l4.c_2 d;
    /** The call's method key. */
    public int c;

    public static p_2 b() { return new p_2(); }

    /** The built call. */
    public p_2 a() { return this; }
}
