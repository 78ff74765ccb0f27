package de.pelberix.coinsapi;

import de.pelberix.coinsapi.api.CoinsAPI;
import de.pelberix.coinsapi.api.CoinsManager;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import org.bukkit.Bukkit;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Plugin entry point that writes the MySQL.yml defaults, opens the database and publishes a
 * CoinsAPI service. It also offers in-memory balance transfers.
 */
public final class CoinsAPIPlugin extends JavaPlugin {

    /**
     * Both converters are identity functions, so bank and local amounts are the same number; 250
     * stays 250 either way.
     */
    public static final UnaryOperator<Long> converterBankToLocal = UnaryOperator.identity();
    public static final UnaryOperator<Long> converterLocalToBank = UnaryOperator.identity();
    
    private static CoinsAPIPlugin coinsAPIPlugin;
    private MySQLManager manager;

    /**
     * Returns the instance set in onEnable. Before onEnable has run this is null, and MySQLManager
     * and the error handlers call it.
     */
    public static CoinsAPIPlugin coinsAPIPlugin() {
        return coinsAPIPlugin;
    }

    @Override
    public void onEnable() {
        // Must come first, because MySQLManager and the catch blocks reach the plugin through
        // coinsAPIPlugin().
        coinsAPIPlugin = this;
        // The file has to exist with all keys before MySQLManager reads it for its connection
        // settings.
        createDefaultMySQLFile();
        manager = new MySQLManager();
        registerService();
    }

    @Override
    public void onDisable() {
        // The writes still queued have to land before the connection closes.
        CompletableFuture.runAsync(() -> {}, CoinsManager.EXECUTOR_SERVICE).join();
        manager.disconnect();
    }

    public RegisteredServiceProvider<CoinsAPI> getService() {
        return Bukkit.getServicesManager().getRegistration(CoinsAPI.class);
    }

    public @NotNull CoinsAPI getAPI() {
        // Throws NullPointerException if no CoinsAPI provider is registered, because getService()
        // then returns null.
        return getService().getProvider();
    }

    private void registerService() {
        // The table name is read from the file again here, separate from MySQLManager's own read;
        // an empty value passes through unchanged.
        CoinsManager coinsManager = new CoinsManager(manager, getMySQLConfig().getString("MySQL.Table"));
        Bukkit.getServicesManager().register(CoinsAPI.class, coinsManager, this, ServicePriority.Normal);
    }

    public void createDefaultMySQLFile() {
        try {
            File mySQLFile = new File(getDataFolder(), "MySQL.yml");
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(mySQLFile);
            //Add default values.
            cfg.addDefault("MySQL.Host", "localhost");
            // copyDefaults only fills keys that are missing, so values already in the file are
            // kept.
            cfg.addDefault("MySQL.Port", 3306);
            cfg.addDefault("MySQL.Database", "");
            cfg.addDefault("MySQL.Table", "");
            cfg.addDefault("MySQL.User", "");
            cfg.addDefault("MySQL.Password", "");
            //Save the config with the defaults copied in.
            cfg.options().copyDefaults(true);
            cfg.save(mySQLFile);
        } catch (Exception ex) {
            coinsAPIPlugin().getLogger().warning(ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Each call reads the file from disk again, so edits made since startup are picked up.
     */
    public @NotNull Configuration getMySQLConfig() {
        File mySQLFile = new File(getDataFolder(), "MySQL.yml");
        return YamlConfiguration.loadConfiguration(mySQLFile);
    }

    /**
     * Atomic 1:1 transaction from one identifier to another
     * @param from the amount to be transferred from
     * @param to the {@link AtomicReference} to be incremented
     * @param amountInBank amount to be transacted (as bank-scale)
     * @return if the transaction was successful
     */
    public synchronized boolean transactMoney(@NotNull AtomicReference<Long> from, AtomicReference<Long> to, long amountInBank) {
        return transactMoney(from, to, amountInBank, UnaryOperator.identity());
    }


    /**
     * Atomic conversed 1-N transaction from one identifier to another
     * @param from the amount to be transferred from
     * @param to the {@link AtomicReference} to be incremented
     * @param amount amount to be transacted (as $<code>from</code>-scale)
     * @param converter a converter of type {@link UnaryOperator} used to transact the balance (must be a non-destructive function)
     * @return if the transaction was successful
     */
    public synchronized boolean transactMoney(@NotNull AtomicReference<Long> from, AtomicReference<Long> to, long amount, @NotNull UnaryOperator<Long> converter) {
        // The source is checked and debited with the raw argument, the target with the converted
        // amount.
        final long amountInBank = converter.apply(amount);
        final Long before = from.get();
        // Rejects a transfer that would make the source negative; a balance of 100 can send at
        // most 100.
        if (before - amount < 0) return false;
        final Long toAmount = to.get();
        // The sum is computed before the check, so a real overflow wraps negative and is caught;
        // for example, MAX_VALUE plus 1 gives MIN_VALUE.
        if (Long.MAX_VALUE - (toAmount + amountInBank) < 0) return false;
        from.updateAndGet(atomic -> atomic - amount);
        to.updateAndGet(atomic -> atomic + amountInBank);
        return true;
    }


}
