// Stand-in for the Bukkit API: only the members that the plugins call.
package org.bukkit.configuration;

public interface Configuration {

    String getString(String path);

    int getInt(String path);
}
