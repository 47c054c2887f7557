/*
 * Holds a name and a version in final fields, set once by the constructor.
 */
package app.features;

/** A named client feature at a version. */
public final class Feature {
    public final String name;
    public final long version;

    public Feature(final String name, final long version) {
        this.name = name;
        this.version = version;
    }
}
