// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the key of a listener registration: its type and listener.
package i2;

public final class k_2 {
    public final String a;
    public final Object b;

    public k_2(String type, Object listener) {
        this.a = type;
        this.b = listener;
    }
}
