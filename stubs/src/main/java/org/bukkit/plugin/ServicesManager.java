// Stand-in for the Bukkit API: only the members that the plugins call.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps one provider for each service; the latest registration wins.
 */
public class ServicesManager {

    private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new ConcurrentHashMap<>();

    /**
     * Priority is ignored; Bukkit ranks by it.
     */
    public <T> void register(Class<T> service, T provider, JavaPlugin plugin, ServicePriority priority) {
        registrations.put(service, new RegisteredServiceProvider<>(provider));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.get(service);
    }
}
