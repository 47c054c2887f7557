// Stand-in for an R8-renamed type of the outside encoder library: an encoder that writes one value
// through an encoder context.
package x3;

import java.io.IOException;

public interface d_2 {
    void a(Object value, Object context) throws IOException;
}
