package com.google.firebase.messaging;

import java.util.regex.Pattern;

/** One topic operation: the operation and the topic it applies to. */
public final class f0_2 {
    /** The characters and length that a topic name may have. */
    public static final Pattern d = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    public final String a;
    public final String b;

    public f0_2(final String a, final String b) {
        this.a = a;
        this.b = b;
    }
}
