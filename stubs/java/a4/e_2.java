// Stand-in for an R8-renamed type of the outside encoder library: the annotation that carries a
// property's protobuf tag.
package a4;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface e_2 {
    int tag();
}
