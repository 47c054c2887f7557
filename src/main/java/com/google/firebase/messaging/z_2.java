/*
 * Exposes one deque that callers fill and read directly; it adds no methods of its own.
 */
package com.google.firebase.messaging;

import java.util.ArrayDeque;

/** The store of pending topic operations, each an "operation!topic" string. */
public final class z_2 {
    public final ArrayDeque<String> f = new ArrayDeque<>();
}
