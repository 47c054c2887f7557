package com.google.firebase.messaging;

/**
 * Every call fails, so this encoder never writes anything.
 */
public final class c_2 implements x3.d_2 {
    public static final c_2 a;

    @Override
    public final void a(final Object obj, final Object o) {
        // Rejects null with a NullPointerException and every other value with a ClassCastException.
        obj.getClass();
        throw new ClassCastException();
    }

    static {
        a = new c_2();
        x3.c_2.a("messagingClientEventExtension");
    }
}
