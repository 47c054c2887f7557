/*
 * Holds two strings set once; MessagingPartsTest reads a as the operation and b as the topic.
 */
package com.google.firebase.messaging;

/** One topic operation: the operation and the topic it applies to. */
public final class f0_2 {
    public final String a;
    public final String b;

    public f0_2(final String a, final String b) {
        this.a = a;
        this.b = b;
    }
}
