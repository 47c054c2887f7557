// Stand-in for an R8-renamed class of Google Play services location (a device service that no
// registry serves): argument checks that throw with the message given.
package j2;

import android.text.TextUtils;

public final class u_2 {
    public static Object h(String message, Object o) {
        if (o == null) throw new NullPointerException(message);
        return o;
    }

    public static String e(String s, String message) {
        if (TextUtils.isEmpty(s)) throw new IllegalArgumentException(message);
        return s;
    }

    public static void a(String message, boolean condition) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
