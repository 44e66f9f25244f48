// Stand-in for the Bukkit/Paper server API: a small working host to compile and run against.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
