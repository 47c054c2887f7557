// Stand-in for an R8-renamed helper class of an outside library: small map builders.
package androidx.datastore.preferences.protobuf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class f_2 {
    /** A map of that one entry. */
    public static HashMap f(final Object key, final Object value) {
        final HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    /** An unmodifiable copy. */
    public static Map g(final Map map) {
        return Collections.unmodifiableMap(new HashMap(map));
    }
}
