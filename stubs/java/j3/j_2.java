// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the task executors.
package j3;

public final class j_2 {
    public static final n_2 a = new n_2();
}
