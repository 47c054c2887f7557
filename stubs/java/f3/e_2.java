// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the client library's API level.
package f3;

public final class e_2 {
    public static final int a = 1;
}
