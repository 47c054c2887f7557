/*
 * Peeks at the head String of collection f in the z_2 field a, holding its lock, and parses it
 * into an f0_2. The entry is not removed.
 */
package com.google.firebase.messaging;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

public final class g0_2 {
    public static WeakReference b;
    public z_2 a;

    public final synchronized f0_2 a() {
        final String s;
        synchronized (this.a.f) {
            s = this.a.f.peek();
        }
        f0_2 result;
        if (TextUtils.isEmpty(s)) {
            result = null;
        }
        else {
            // Entries are stored as two parts joined by "!".
            final String[] split = s.split("!", -1);
            // "x!y" gives parts x and y, while "x" or "x!y!z" gives null. The -1 limit keeps
            // trailing empty parts, so "x!" still gives two.
            if (split.length != 2) {
                return null;
            }
            result = new f0_2(split[0], split[1]);
        }
        return result;
    }
}
