// Stand-in for the Bukkit API: only the members that the plugins call.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
