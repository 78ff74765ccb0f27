// Stand-in for the Bukkit API: only the members that the plugins call.
package org.bukkit;

import org.bukkit.plugin.ServicesManager;

public final class Bukkit {

    private static final ServicesManager servicesManager = new ServicesManager();

    public static ServicesManager getServicesManager() {
        return servicesManager;
    }
}
