// Stand-in for the Bukkit API: only the members that the plugins call.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;

/**
 * Name, data folder and commands are handed in by {@link StandInServer}.
 */
public abstract class JavaPlugin {

    String name;
    File dataFolder;
    final Map<String, PluginCommand> commands = new HashMap<>();

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
