// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the options of an API that takes none.
package h2;

public final class b_2 {
    public static final b_2 a_3 = new b_2();
}
