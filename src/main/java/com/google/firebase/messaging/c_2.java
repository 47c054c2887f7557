package com.google.firebase.messaging;

import java.util.Objects;

/**
 * Every call fails, so this encoder never writes anything.
 */
public final class c_2 implements x3.d_2 {
    public static final c_2 a = new c_2();

    @Override
    public final void a(final Object obj, final Object o) {
        // Rejects null with a NullPointerException and every other value with a ClassCastException.
        Objects.requireNonNull(obj);
        throw new ClassCastException();
    }

    static {
        x3.c_2.a("messagingClientEventExtension");
    }
}
