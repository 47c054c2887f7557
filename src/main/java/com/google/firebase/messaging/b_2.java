/*
 * Encodes a k4.e_2 event by writing its field a into the x3.e_2 context under descriptor b, named
 * messagingClientEvent; a is the shared instance.
 */
package com.google.firebase.messaging;

import java.io.IOException;

public final class b_2 implements x3.d_2 {
    public static final b_2 a = new b_2();
    public static final x3.c_2 b = new x3.c_2("messagingClientEvent", androidx.datastore.preferences.protobuf.f_2.g(
            androidx.datastore.preferences.protobuf.f_2.f(a4.e_2.class, new a4.a_2(1))));

    @Override
    public final void a(final Object obj, final Object o) throws IOException {
        final k4.e_2 event = (k4.e_2)obj;
        final x3.e_2 context = (x3.e_2)o;
        context.e(b_2.b, event.a);
    }
}
