// Stand-in for an R8-renamed class of the outside messaging library: the event that b_2 encodes.
package k4;

public final class e_2 {
    public final Object a;

    public e_2(final Object a) {
        this.a = a;
    }
}
