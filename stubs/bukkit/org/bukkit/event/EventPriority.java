// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
