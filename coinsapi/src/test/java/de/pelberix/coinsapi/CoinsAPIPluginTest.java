/*
 * Tests the CoinsAPI plugin on its own against a real database, enabling it from its build folder
 * in a StandInServer over the shared temp folder. prepare runs once: it drops coins_test and
 * writes a MySQL.yml without host or port. Each test then enables a new server, which disable
 * stops after it. The tests cover the defaults written for a missing config, the balance service
 * keyed by name or UUID, overdraft and overflow in transactMoney, and what happens after the
 * connection drops or the plugin is disabled. Queued writes are waited for with await.
 */
package de.pelberix.coinsapi;

import de.pelberix.coinsapi.api.CoinsAPI;
import de.pelberix.coinsapi.api.CoinsManager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs against the MariaDB database that .ci/run sets up (see README.md).
 */
class CoinsAPIPluginTest {

    /**
     * Holds the CoinsAPI config that every test's server reads, plus the fresh subfolder used by
     * the first test.
     */
    @TempDir
    static File folder;
    private StandInServer server;

    static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/coinstest", "coins", "coins");
    }

    /**
     * Fails with "timed out" after 5000 ms, checking every 20 ms.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Ends the newest other connection of the user coins, as a dropped link would; the driver
     * connects again on the next query.
     */
    static void killNewestConnection() throws Exception {
        // Excludes this helper's own connection, so the newest remaining connection of the user is
        // the plugin's.
        try (Connection con = connect(); ResultSet rs = con.createStatement().executeQuery("SELECT ID FROM information_schema.PROCESSLIST WHERE USER = 'coins' AND ID <> CONNECTION_ID() ORDER BY ID DESC LIMIT 1");
             PreparedStatement st = con.prepareStatement("KILL ?")) {
            rs.next();
            st.setLong(1, rs.getLong(1));
            st.execute();
        }
    }

    @BeforeAll
    static void prepare() throws Exception {
        try (Connection con = connect()) {
            // Dropped so the test that checks table creation starts without the table.
            con.createStatement().executeUpdate("DROP TABLE IF EXISTS coins_test");
        }
        File file = new File(folder, "CoinsAPI/MySQL.yml");
        file.getParentFile().mkdirs();
        // Host and port are left out so the plugin's defaults for them are used.
        Files.writeString(file.toPath(), "MySQL:\n  Database: coinstest\n  Table: coins_test\n  User: coins\n  Password: coins\n");
    }

    private CoinsAPIPlugin enable() throws Exception {
        // Output goes straight to System.out; no test here compares command replies.
        server = new StandInServer(folder, System.out);
        return (CoinsAPIPlugin) server.enable(new File("target/classes"));
    }

    @AfterEach
    void disable() {
        server.disable();
    }

    @Test
    void enableWritesDefaultsConnectsAndRegistersTheService() throws Exception {
        // A first start without a file writes the six defaults and, past the failed connection,
        // still registers the service.
        File fresh = new File(folder, "fresh");
        // Whatever registration an earlier test left; the fresh plugin's getService must differ
        // from it, so enabling registered a provider of its own despite the failed connection.
        RegisteredServiceProvider<CoinsAPI> earlier = Bukkit.getServicesManager().getRegistration(CoinsAPI.class);
        assertNotSame(earlier, ((CoinsAPIPlugin) new StandInServer(fresh, System.out).enable(new File("target/classes"))).getService());
        // Reads back the file the fresh start wrote: host localhost, port 3306, and the other four
        // keys written empty.
        Configuration defaults = YamlConfiguration.loadConfiguration(new File(fresh, "CoinsAPI/MySQL.yml"));
        assertEquals("localhost", defaults.getString("MySQL.Host"));
        assertEquals(3306, defaults.getInt("MySQL.Port"));
        for (String key : new String[]{"Database", "Table", "User", "Password"}) {
            assertEquals("", defaults.getString("MySQL." + key));
        }

        CoinsAPIPlugin plugin = enable();
        Configuration config = plugin.getMySQLConfig();
        assertEquals("localhost", config.getString("MySQL.Host"));
        assertEquals(3306, config.getInt("MySQL.Port"));
        // Table and password come from the prepared file, while host and port fall back to the
        // defaults.
        assertEquals("coins_test", config.getString("MySQL.Table"));
        assertEquals("coins", config.getString("MySQL.Password"));
        try (Connection con = connect()) {
            // coins_test was dropped in prepare, so its presence shows that enable created it.
            assertTrue(con.getMetaData().getTables("coinstest", null, "coins_test", null).next());
        }
        assertInstanceOf(CoinsManager.class, plugin.getAPI());
    }

    @Test
    void serviceKeepsBalancesByNameOrUuid() throws Exception {
        CoinsAPI api = enable().getAPI();
        String anna = UUID.randomUUID().toString();
        String bert = UUID.randomUUID().toString();
        api.insertIgnoreToDatabase(anna, "Anna");
        api.insertIgnoreToDatabase(bert, "Bert");
        await(() -> api.containedInDatabase(anna) && api.containedInDatabase("Bert"));
        api.setCoins("Anna", 100);
        await(() -> api.getCoins(anna) == 100);
        // A second insert of an existing UUID leaves the balance at 100.
        api.insertIgnoreToDatabase(anna, "Anna");
        for (int i = 0; i < 10; i++) {
            api.addCoins(bert, 3);
        }
        // Read right after the loop without await: 10 × 3 = 30.
        assertEquals(30, api.getCoins("Bert"));
        assertEquals(100, api.getCoins(anna));
        api.removeCoins(anna, 40);
        await(() -> api.getCoins(anna) == 60);
        // 30 × 3 = 90.
        api.changeCoins("Bert", coins -> coins * 3);
        await(() -> api.getCoins(bert) == 90);
        assertEquals(Optional.of(90L), api.runSafe("Bert", CoinsAPI::getCoins));

        // delete returns the balance that was stored: 100 − 40 = 60.
        assertEquals(60, api.delete("Anna"));
        await(() -> !api.containedInDatabase(anna));
        // A deleted or unknown player reads as -1.
        assertEquals(-1, api.getCoins("Anna"));
        assertEquals(Optional.empty(), api.runSafe(anna, CoinsAPI::getCoins));
    }

    @Test
    void transactMoneyRefusesOverdraftAndOverflow() throws Exception {
        CoinsAPIPlugin plugin = enable();
        AtomicReference<Long> from = new AtomicReference<>(100L);
        AtomicReference<Long> to = new AtomicReference<>(5L);
        // from keeps 40 and to reaches 65.
        assertTrue(plugin.transactMoney(from, to, 60));
        assertEquals(40L, from.get());
        assertEquals(65L, to.get());
        // 41 is more than the 40 left.
        assertFalse(plugin.transactMoney(from, to, 41));
        to.set(Long.MAX_VALUE - 10);
        // (Long.MAX_VALUE − 10) + 11 would overflow, so neither side changes.
        assertFalse(plugin.transactMoney(from, to, 11));
        assertEquals(40L, from.get());
        assertEquals(Long.MAX_VALUE - 10, to.get());
        to.set(Long.MAX_VALUE - 60);
        // 30 is taken from 40, leaving 10, and the doubled 60 fills to exactly up to
        // Long.MAX_VALUE.
        assertTrue(plugin.transactMoney(from, to, 30, amount -> amount * 2));
        assertEquals(10L, from.get());
        assertEquals(Long.MAX_VALUE, to.get());
    }

    @Test
    void failedReadsThrowAndDisableClosesTheConnection() throws Exception {
        CoinsAPI api = enable().getAPI();
        String carl = UUID.randomUUID().toString();
        api.insertIgnoreToDatabase(carl, "Carl");
        api.setCoins(carl, 50);
        assertEquals(50, api.getCoins(carl));
        killNewestConnection();
        // After the kill, addCoins throws at once instead of queueing the change.
        assertThrows(RuntimeException.class, () -> api.addCoins(carl, 5));
        // Read over the reconnected driver: the failed addition left 50 unchanged.
        assertEquals(50, api.getCoins(carl));
        String dora = UUID.randomUUID().toString();
        api.insertIgnoreToDatabase(dora, "Dora");
        // Queued just before disable, for the next enable to read back.
        api.setCoins(dora, 7);
        server.disable();
        // The row is still there, but the closed connection no longer reads it.
        assertThrows(RuntimeException.class, () -> api.getCoins(carl));
        // The writes queued before the disable have landed.
        assertEquals(7, enable().getAPI().getCoins(dora));
    }
}
