// Stand-in for a Minecraft server: only the host's part that the plugins need. It loads the plugin
// jars, enables them, runs the commands typed on standard input and disables the plugins at its end.
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

/**
 * Usage: {@code java -jar server.jar CoinsAPI.jar CoinBank.jar}, then lines such as
 * {@code Spieler1 einzahlen 50} or {@code console guthaben Spieler1}.
 */
public class StandInServer {

    private final File pluginsFolder;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    // Each plugin's loader sees the classes of the plugins loaded before it.
    private ClassLoader classLoader = StandInServer.class.getClassLoader();

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), System.out);
        for (String jar : args) {
            server.enable(new File(jar));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                server.dispatch(line);
            }
        }
        server.disable();
        // The plugins' thread pools must not keep the server alive.
        System.exit(0);
    }

    /**
     * Loads the plugin in the given jar (or classes folder), creates its commands from its
     * plugin.yml and calls onEnable.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin enable(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, classLoader);
        classLoader = loader;
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.name = (String) description.get("name");
        plugin.dataFolder = new File(pluginsFolder, plugin.name);
        Map<String, Map<String, Object>> described = (Map<String, Map<String, Object>>) description.get("commands");
        if (described != null) {
            described.forEach((name, properties) -> {
                PluginCommand command = new PluginCommand(String.valueOf(properties.get("usage")));
                plugin.commands.put(name, command);
                commands.put(name, command);
            });
        }
        plugins.add(plugin);
        try {
            plugin.onEnable();
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.name, ex);
        }
        return plugin;
    }

    /**
     * Runs a line {@code <sender> <command> [args...]}, the sender being {@code console} or a
     * player's name.
     */
    public void dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        CommandSender sender = words[0].equals("console") ? out::println : new Player(words[0], out);
        PluginCommand command = words.length > 1 ? commands.get(words[1].toLowerCase()) : null;
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            // A command without setExecutor has a null executor here, unlike Bukkit, where it
            // defaults to the owning plugin; the exception is reported below.
            if (!command.getExecutor().onCommand(sender, command, words[1], Arrays.copyOfRange(words, 2, words.length))) {
                sender.sendMessage(command.getUsage());
            }
        } catch (Exception ex) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            ex.printStackTrace();
        }
    }

    public void disable() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            try {
                plugins.get(i).onDisable();
            } catch (Throwable ex) {
                plugins.get(i).getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugins.get(i).name, ex);
            }
        }
        plugins.clear();
    }
}
