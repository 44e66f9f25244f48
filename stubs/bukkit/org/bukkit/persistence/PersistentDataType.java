// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.persistence;

/** A stored type; P is the primitive form, C the complex one, which here is the same. */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>(Long.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) { this.complexType = complexType; }

    public Class<C> getComplexType() { return complexType; }
}
