// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the continuation chained on an unregistration.
package c4;

public final class f_2 {
    public static final f_2 d = new f_2();
}
