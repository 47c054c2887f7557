// Stand-in for an R8-renamed class of the outside encoder library: one protobuf annotation, built
// from its tag.
package a4;

import java.lang.annotation.Annotation;

public final class a_2 implements e_2 {
    private final int tag;

    public a_2(final int tag) {
        this.tag = tag;
    }

    @Override public int tag() { return tag; }

    @Override public Class<? extends Annotation> annotationType() { return e_2.class; }
}
