// Stand-in for the Bukkit API: only the members that the plugins call.
package org.bukkit.command;

public class Command {

    private final String usage;

    /**
     * Bukkit's constructor takes the name; here it takes the usage.
     */
    public Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }
}
