// Stand-in for an R8-renamed class of the outside encoder library: a property descriptor, its
// name and the annotations that describe its encoding.
package x3;

import java.util.Collections;
import java.util.Map;

public final class c_2 {
    public final String a;
    public final Map b;

    public c_2(final String name, final Map annotations) {
        this.a = name;
        this.b = annotations;
    }

    /** A descriptor with no annotations. */
    public static c_2 a(final String name) {
        return new c_2(name, Collections.emptyMap());
    }
}
