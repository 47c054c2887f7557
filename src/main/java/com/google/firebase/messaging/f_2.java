/*
 * Immutable pair of a u.p_2 value and a String.
 */
package com.google.firebase.messaging;

public final class f_2 {
    public final u.p_2 a;
    public final String b;

    public f_2(final u.p_2 a, final String b) {
        this.a = a;
        this.b = b;
    }
}
