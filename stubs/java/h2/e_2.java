// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): an API client's default settings.
package h2;

public final class e_2 {
    public static final e_2 c = new e_2();
}
