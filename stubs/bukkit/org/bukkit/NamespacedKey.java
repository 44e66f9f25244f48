// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit;

public record NamespacedKey(String getNamespace, String getKey) {
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    @Override public String toString() { return getNamespace + ":" + getKey; }
}
