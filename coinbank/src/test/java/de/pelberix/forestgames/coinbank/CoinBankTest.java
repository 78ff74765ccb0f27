/*
 * Tests the CoinBank plugin end to end against a real database. A StandInServer over the shared
 * temp folder enables CoinsAPI and then CoinBank from their build folders. The tests then drive
 * the bank service, the einzahlen, auszahlen and guthaben commands, and transactMoney, and read
 * both plugins' balances back. prepare runs once: it drops both tables and writes both config
 * files. Each test starts its own server through enable, which sets server and plugin, and
 * @AfterEach disables it. Plugin writes can land after the call that queues them, so most checks
 * poll with await rather than asserting at once.
 */
package de.pelberix.forestgames.coinbank;

import de.pelberix.coinsapi.CoinsAPIPlugin;
import de.pelberix.coinsapi.api.CoinsAPI;
import de.pelberix.forestgames.coinbank.api.BankAPI;
import de.pelberix.forestgames.coinbank.api.BankManager;
import de.pelberix.forestgames.coinbank.command.AuszahlenCommandExecutor;
import de.pelberix.forestgames.coinbank.command.EinzahlenCommandExecutor;
import de.pelberix.forestgames.coinbank.command.GuthabenCommandExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.Configuration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs against the MariaDB database that .ci/run sets up (see README.md); CoinsAPI is enabled
 * first, as on a server.
 */
class CoinBankTest {

    /**
     * Reply that both money commands send when a transfer is refused; here that happens for a
     * negative amount and for one larger than the source balance.
     */
    private static final String ERROR = "ERROR: Transaktion konnte nicht durchgeführt werden!";

    /**
     * Shared by every test: prepare writes folder/CoinsAPI/MySQL.yml and
     * folder/CoinBank/MySQL.yml, and each server started by enable uses this folder as its plugins
     * folder.
     */
    @TempDir
    static File folder;
    /**
     * Collects all that the server prints to the console and to players; run clears it before each
     * command, so its result holds only that command's replies.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Replaced on every enable call; the last one set is the server that disable stops after the
     * test.
     */
    private StandInServer server;
    private CoinBank plugin;

    /**
     * Opens a new connection as the test user to the coinstest schema; each caller closes it
     * itself.
     */
    static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/coinstest", "coins", "coins");
    }

    /**
     * Checks the condition every 20 ms and fails with "timed out" once 5000 ms have passed, about
     * 250 checks in all.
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
        // CONNECTION_ID() leaves out this helper's own connection, so the highest remaining ID is
        // the newest connection that a plugin opened as the same user.
        try (Connection con = connect(); ResultSet rs = con.createStatement().executeQuery("SELECT ID FROM information_schema.PROCESSLIST WHERE USER = 'coins' AND ID <> CONNECTION_ID() ORDER BY ID DESC LIMIT 1");
             PreparedStatement st = con.prepareStatement("KILL ?")) {
            rs.next();
            st.setLong(1, rs.getLong(1));
            st.execute();
        }
    }

    /**
     * Writes only database, table, user and password; host and port are absent, so what the plugin
     * reads for them comes from its own defaults, as the first test checks.
     */
    static void writeConfig(String name, String table) throws Exception {
        File file = new File(folder, name + "/MySQL.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "MySQL:\n  Database: coinstest\n  Table: " + table + "\n  User: coins\n  Password: coins\n");
    }

    @BeforeAll
    static void prepare() throws Exception {
        // Dropping both tables before any test means every run starts with empty tables; the first
        // test checks that enabling creates bank_test again.
        try (Connection con = connect()) {
            con.createStatement().executeUpdate("DROP TABLE IF EXISTS bank_test");
            con.createStatement().executeUpdate("DROP TABLE IF EXISTS bank_coins_test");
        }
        // CoinsAPI and CoinBank each get their own table, so wallet and bank balances stay apart.
        writeConfig("CoinsAPI", "bank_coins_test");
        writeConfig("CoinBank", "bank_test");
    }

    private BankAPI enable() throws Exception {
        // Autoflush on, so the replies are already in output when dispatch returns.
        server = new StandInServer(folder, new PrintStream(output, true));
        // CoinsAPI must be enabled first, because the server chains its class loaders and
        // CoinBank, enabled next, needs to see CoinsAPI's classes.
        server.enable(new File("../coinsapi/target/classes"));
        plugin = (CoinBank) server.enable(new File("target/classes"));
        return plugin.getAPI();
    }

    @AfterEach
    void disable() {
        server.disable();
    }

    private String run(String line) {
        output.reset();
        server.dispatch(line);
        // trim removes the line break that println adds after the last reply; several replies stay
        // joined by line breaks.
        return output.toString().trim();
    }

    /**
     * Puts the player into both tables, as the server's other plugins do.
     */
    private String givePlayer(String name, long coins, long bank) throws Exception {
        // The same UUID that dispatch will give a player of this name, because the Player class
        // derives it from the name alone; the stream passed here is never written to.
        String uuid = new Player(name, System.out).getUniqueId().toString();
        CoinsAPI coinsAPI = CoinsAPIPlugin.coinsAPIPlugin().getAPI();
        coinsAPI.insertIgnoreToDatabase(uuid, name);
        plugin.getAPI().insertIgnoreToDatabase(uuid, name);
        // Both rows must be visible before the balances are set.
        await(() -> coinsAPI.containedInDatabase(uuid) && plugin.getAPI().containedInDatabase(uuid));
        coinsAPI.setCoins(uuid, coins);
        plugin.getAPI().setCoins(uuid, bank);
        // Returns only once both stored values read back, e.g. givePlayer("Emil", 100, 0) waits
        // for wallet 100 and bank 0.
        await(() -> coinsAPI.getCoins(uuid) == coins && plugin.getAPI().getCoins(uuid) == bank);
        return uuid;
    }

    private void awaitBalances(String uuid, long coins, long bank) throws InterruptedException {
        // Compares the wallet kept by CoinsAPI and the bank balance kept by CoinBank together.
        await(() -> CoinsAPIPlugin.coinsAPIPlugin().getAPI().getCoins(uuid) == coins && plugin.getAPI().getCoins(uuid) == bank);
    }

    @Test
    void enableWritesConfigRegistersTheServiceAndTheCommands() throws Exception {
        // A first start without settings fails to connect, but still registers the commands.
        StandInServer first = new StandInServer(new File(folder, "fresh"), System.out);
        // This first server is never disabled; @AfterEach stops only the server that enable sets
        // below.
        first.enable(new File("../coinsapi/target/classes"));
        assertNotNull(first.enable(new File("target/classes")).getCommand("guthaben").getExecutor());

        BankAPI api = enable();
        Configuration config = plugin.getMySQLConfig();
        // Host and port were not in the written file, so these two values come from the plugin's
        // defaults, while the table name comes from the file.
        assertEquals("localhost", config.getString("MySQL.Host"));
        assertEquals(3306, config.getInt("MySQL.Port"));
        assertEquals("bank_test", config.getString("MySQL.Table"));
        try (Connection con = connect()) {
            // prepare dropped this table, so finding it proves that enable created it.
            assertTrue(con.getMetaData().getTables("coinstest", null, "bank_test", null).next());
        }
        assertInstanceOf(BankManager.class, api);
        assertInstanceOf(EinzahlenCommandExecutor.class, plugin.getCommand("einzahlen").getExecutor());
        assertInstanceOf(AuszahlenCommandExecutor.class, plugin.getCommand("auszahlen").getExecutor());
        assertInstanceOf(GuthabenCommandExecutor.class, plugin.getCommand("guthaben").getExecutor());
    }

    @Test
    void serviceKeepsBalancesByNameOrUuid() throws Exception {
        BankAPI api = enable();
        String anna = UUID.randomUUID().toString();
        String bert = UUID.randomUUID().toString();
        api.insertIgnoreToDatabase(anna, "Anna");
        api.insertIgnoreToDatabase(bert, "Bert");
        // Looks one player up by UUID and the other by name, so both kinds of key are accepted.
        await(() -> api.containedInDatabase(anna) && api.containedInDatabase("Bert"));
        api.setCoins("Anna", 100);
        await(() -> api.getCoins(anna) == 100);
        // Inserting an existing UUID again keeps its row, because the balance below still reads
        // 100.
        api.insertIgnoreToDatabase(anna, "Anna");
        for (int i = 0; i < 10; i++) {
            api.addCoins(bert, 3);
        }
        // No await here: the test expects 10 × 3 = 30 right after the loop, so each addCoins must
        // be complete when it returns.
        assertEquals(30, api.getCoins("Bert"));
        assertEquals(100, api.getCoins(anna));
        api.removeCoins(anna, 40);
        await(() -> api.getCoins(anna) == 60);
        // changeCoins maps the current balance: 30 × 3 = 90.
        api.changeCoins("Bert", coins -> coins * 3);
        await(() -> api.getCoins(bert) == 90);
        assertEquals(Optional.of(90L), api.runSafe("Bert", BankAPI::getCoins));

        // delete returns the balance the row held: 100 − 40 = 60.
        assertEquals(60, api.delete("Anna"));
        await(() -> !api.containedInDatabase(anna));
        // A missing player reads as -1 rather than throwing, and runSafe gives an empty Optional
        // for it.
        assertEquals(-1, api.getCoins("Anna"));
        assertEquals(Optional.empty(), api.runSafe(anna, BankAPI::getCoins));
    }

    @Test
    void guthabenShowsOwnAndOthersBalance() throws Exception {
        enable();
        String uuid = givePlayer("Dora", 0, 70);
        assertEquals("[Dora] Dein Bankguthaben: 70", run("Dora guthaben"));
        // The console's reply adds an s to the name or UUID as typed and has no prefix, because
        // the console prints without one.
        assertEquals("Doras Bankguthaben: 70", run("console guthaben Dora"));
        assertEquals(uuid + "s Bankguthaben: 70", run("console guthaben " + uuid));
        // An unknown name is not an error: the player is told a balance of 0.
        assertEquals("[Dora] Niemands Bankguthaben: 0", run("Dora guthaben Niemand"));
        // With no name, the console's call returns false, so the server prints the usage from
        // plugin.yml.
        assertEquals("/guthaben [Spieler]", run("console guthaben"));
    }

    @Test
    void einzahlenMovesCoinsIntoTheBank() throws Exception {
        enable();
        String uuid = givePlayer("Emil", 100, 0);
        // 30 moves from a wallet of 100 into the bank, which leaves 70 and 30.
        assertEquals("[Emil] TEMP: 30 wurde eingezahlt", run("Emil einzahlen 30"));
        awaitBalances(uuid, 70, 30);
        // 71 is one more than the 70 left in the wallet; both refusals are checked right after
        // without await, so a refused transfer changes neither balance.
        assertEquals("[Emil] " + ERROR, run("Emil einzahlen -5"));
        assertEquals("[Emil] " + ERROR, run("Emil einzahlen 71"));
        assertEquals(70, CoinsAPIPlugin.coinsAPIPlugin().getAPI().getCoins(uuid));
        assertEquals(30, plugin.getAPI().getCoins(uuid));
        assertEquals("[Emil] /einzahlen <Betrag>", run("Emil einzahlen"));
        // The console gets the usage even with an amount.
        assertEquals("/einzahlen <Betrag>", run("console einzahlen 5"));
    }

    @Test
    void auszahlenMovesCoinsBackFromTheBank() throws Exception {
        enable();
        String uuid = givePlayer("Finn", 5, 50);
        // 20 moves from a bank of 50 into a wallet of 5, which leaves 30 and 25.
        assertEquals("[Finn] TEMP: 20 wurde ausgezahlt", run("Finn auszahlen 20"));
        awaitBalances(uuid, 25, 30);
        assertEquals("[Finn] " + ERROR, run("Finn auszahlen -1"));
        // 31 is one more than the 30 left in the bank.
        assertEquals("[Finn] " + ERROR, run("Finn auszahlen 31"));
        assertEquals(25, CoinsAPIPlugin.coinsAPIPlugin().getAPI().getCoins(uuid));
        assertEquals(30, plugin.getAPI().getCoins(uuid));
        // Two arguments give the usage as well.
        assertEquals("[Finn] /auszahlen <Betrag>", run("Finn auszahlen 1 2"));
    }

    @Test
    void transactMoneyRefusesOverdraftAndOverflow() throws Exception {
        enable();
        AtomicReference<Long> from = new AtomicReference<>(100L);
        AtomicReference<Long> to = new AtomicReference<>(5L);
        // 100 − 60 = 40 stays in from, and 5 + 60 = 65 ends up in to.
        assertTrue(plugin.transactMoney(from, to, 60));
        assertEquals(40L, from.get());
        assertEquals(65L, to.get());
        assertFalse(plugin.transactMoney(from, to, 41));
        to.set(Long.MAX_VALUE - 10);
        // (Long.MAX_VALUE − 10) + 11 would overflow a long, so the transfer is refused and both
        // references keep their values.
        assertFalse(plugin.transactMoney(from, to, 11));
        assertEquals(40L, from.get());
        assertEquals(Long.MAX_VALUE - 10, to.get());
        to.set(Long.MAX_VALUE - 60);
        // The function changes only the amount credited: 40 − 30 = 10 stays in from, and 2 × 30 =
        // 60 added to Long.MAX_VALUE − 60 lands exactly on Long.MAX_VALUE, which is allowed.
        assertTrue(plugin.transactMoney(from, to, 30, amount -> amount * 2));
        assertEquals(10L, from.get());
        assertEquals(Long.MAX_VALUE, to.get());
    }

    @Test
    void failedReadsMoveNothing() throws Exception {
        enable();
        String uuid = givePlayer("Gert", 40, 60);
        // The text the server sends when a command's executor throws.
        String failed = "[Gert] An internal error occurred while attempting to perform this command";
        killNewestConnection();
        assertEquals(failed, run("Gert einzahlen 5"));
        // Killed a second time because the driver reconnected during the previous command.
        killNewestConnection();
        assertEquals(failed, run("Gert auszahlen 5"));
        assertEquals(40, CoinsAPIPlugin.coinsAPIPlugin().getAPI().getCoins(uuid));
        assertEquals(60, plugin.getAPI().getCoins(uuid));
    }

    @Test
    void disableClosesTheConnection() throws Exception {
        BankAPI api = enable();
        String carl = UUID.randomUUID().toString();
        api.insertIgnoreToDatabase(carl, "Carl");
        api.setCoins(carl, 7);
        // The plugin's connection is closed while api still refers to the same object.
        server.disable();
        // The row is still there, but the closed connection no longer reads it.
        assertThrows(RuntimeException.class, () -> api.getCoins(carl));
        // The writes queued before the disable have landed.
        assertEquals(7, enable().getCoins(carl));
    }
}
