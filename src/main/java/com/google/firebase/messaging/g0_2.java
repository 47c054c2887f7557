package com.google.firebase.messaging;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

public final class g0_2 {
    public static WeakReference b;
    public z_2 a;

    public final synchronized f0_2 a() {
        final z_2 store = this.a;
        final String s;
        // Locks the queue itself; peek reads the head without removing it.
        synchronized ((ArrayDeque)store.f) {
            s = (String)((ArrayDeque)store.f).peek();
        }
        final Pattern d = f0_2.d;
        String[] split = null;
        f0_2 result;
        if (TextUtils.isEmpty((CharSequence)s)) {
            result = null;
        }
        else {
            // Entries are stored as two parts joined by "!".
            split = s.split("!", -1);
            if (split.length != 2) {
                result = null;
                return result;
            }
            result = new f0_2(split[0], split[1]);
        }
        return result;
    }
}
