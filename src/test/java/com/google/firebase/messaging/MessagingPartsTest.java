/*
 * Tests three messaging classes directly. The event encoder's output is captured through a
 * recording context, the extension encoder must throw for any input, and g0_2 must read the head
 * of a z_2 deque without removing it.
 */
package com.google.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingPartsTest {
  @Test public void eventEncoderWritesFieldAAsMessagingClientEvent() throws Exception {
    List<Object> written = new ArrayList<>();
    // The recording context keeps each descriptor and value in turn, so the test sees exactly what
    // the encoder wrote.
    x3.e_2 context = new x3.e_2() {
      @Override public x3.e_2 e(x3.c_2 descriptor, Object value) {
        written.add(descriptor);
        written.add(value);
        return this;
      }
    };
    Object inner = new Object();
    b_2.a.a(new k4.e_2(inner), context);
    assertEquals(2, written.size());
    assertSame(b_2.b, written.get(0));
    assertSame(inner, written.get(1));
    assertEquals("messagingClientEvent", b_2.b.a);
    assertEquals(1, ((a4.e_2) b_2.b.b.get(a4.e_2.class)).tag());
  }

  @Test public void extensionEncoderRejectsEveryValue() {
    assertThrows(NullPointerException.class, () -> c_2.a.a(null, null));
    // A non-null string still fails, but with a cast error rather than a null pointer.
    assertThrows(ClassCastException.class, () -> c_2.a.a("event", null));
  }

  @Test public void topicQueueHeadIsReadWithoutRemovingIt() {
    g0_2 queue = new g0_2();
    queue.a = new z_2();
    // An empty deque reads as null.
    assertNull(queue.a());
    queue.a.f.add("S!news");
    queue.a.f.add("U!sport");
    f0_2 head = queue.a();
    assertEquals("S", head.a);
    assertEquals("news", head.b);
    // Reading left both entries in place.
    assertEquals(2, queue.a.f.size());
    queue.a.f.clear();
    // A string with a second '!' yields null rather than being split at the first one.
    queue.a.f.add("S!a!b");
    assertNull(queue.a());
  }
}
