// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): the body of a current-location call, carrying its request.
package l4;

import f3.a_2;

public final class c_2 {
    public final int a;
    public final a_2 b;

    public c_2(int kind, a_2 request) {
        this.a = kind;
        this.b = request;
    }
}
