// Stand-in for an R8-renamed type of the outside encoder library: the encoder context, which adds
// one property's value.
package x3;

import java.io.IOException;

public interface e_2 {
    e_2 e(c_2 descriptor, Object value) throws IOException;
}
