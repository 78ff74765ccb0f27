package de.pelberix.forestgames.coinbank;

import de.pelberix.forestgames.coinbank.api.BankAPI;
import de.pelberix.forestgames.coinbank.api.BankManager;
import de.pelberix.forestgames.coinbank.command.AuszahlenCommandExecutor;
import de.pelberix.forestgames.coinbank.command.EinzahlenCommandExecutor;
import de.pelberix.forestgames.coinbank.command.GuthabenCommandExecutor;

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
 * BankAPI service. It also offers in-memory balance transfers.
 */
public final class CoinBank extends JavaPlugin {

    /**
     * Both converters are identity functions, so 250 bank units equal 250 local units.
     */
    public static final UnaryOperator<Long> converterBankToLocal = UnaryOperator.identity();
    public static final UnaryOperator<Long> converterLocalToBank = UnaryOperator.identity();
    
    private static CoinBank coinBank;
    private MySQLManager manager;

    /**
     * Returns null until onEnable has run; MySQLManager and the error handlers depend on it.
     */
    public static CoinBank coinBank() {
        return coinBank;
    }

    @Override
    public void onEnable() {
        // Must be set before MySQLManager is constructed, because it calls coinBank().
        coinBank = this;
        // Guarantees that all MySQL keys exist before the connection settings are read.
        createDefaultMySQLFile();
        manager = new MySQLManager();
        registerService();
        getCommand("einzahlen").setExecutor(new EinzahlenCommandExecutor(this));
        getCommand("auszahlen").setExecutor(new AuszahlenCommandExecutor(this));
        getCommand("guthaben").setExecutor(new GuthabenCommandExecutor(this));
    }

    @Override
    public void onDisable() {
        // The writes still queued have to land before the connection closes.
        CompletableFuture.runAsync(() -> {}, BankManager.EXECUTOR_SERVICE).join();
        manager.disconnect();
    }

    public RegisteredServiceProvider<BankAPI> getService() {
        return Bukkit.getServicesManager().getRegistration(BankAPI.class);
    }

    public @NotNull BankAPI getAPI() {
        // Throws NullPointerException if no BankAPI provider is registered.
        return getService().getProvider();
    }

    private void registerService() {
        // The table name is read from the file again here, independently of MySQLManager.
        BankManager bank = new BankManager(manager, getMySQLConfig().getString("MySQL.Table"));
        Bukkit.getServicesManager().register(BankAPI.class, bank, this, ServicePriority.Normal);
    }

    public void createDefaultMySQLFile() {
        try {
            File mySQLFile = new File(getDataFolder(), "MySQL.yml");
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(mySQLFile);
            //Add default values.
            cfg.addDefault("MySQL.Host", "localhost");
            // Existing values are kept; copyDefaults only adds keys that are missing.
            cfg.addDefault("MySQL.Port", 3306);
            cfg.addDefault("MySQL.Database", "");
            cfg.addDefault("MySQL.Table", "");
            cfg.addDefault("MySQL.User", "");
            cfg.addDefault("MySQL.Password", "");
            //Save the config with the defaults copied in.
            cfg.options().copyDefaults(true);
            cfg.save(mySQLFile);
        } catch (Exception ex) {
            coinBank().getLogger().warning(ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Reloads the file on every call.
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
        // The source is checked and debited with the amount as given, the target with the
        // converted one.
        final long amountInBank = converter.apply(amount);
        final Long before = from.get();
        // Refuses any transfer that would leave the source below zero.
        if (before - amount < 0) return false;
        final Long toAmount = to.get();
        // The sum can wrap on overflow; a wrapped negative result makes this check fail and the
        // transfer is refused.
        if (Long.MAX_VALUE - (toAmount + amountInBank) < 0) return false;
        from.updateAndGet(atomic -> atomic - amount);
        to.updateAndGet(atomic -> atomic + amountInBank);
        return true;
    }


}
