/*
 * Keeps each player's coin balance in a MySQL table, matching rows by name or by UUID against one
 * identifier. Writes are queued on one shared executor and run in submission order. Reads run on
 * the caller's thread once the writes queued before them have finished. Add, remove and change
 * read the balance, compute a new one and queue it as a set.
 */
package de.pelberix.forestgames.coinbank.api;

import de.pelberix.forestgames.coinbank.CoinBank;
import de.pelberix.forestgames.coinbank.MySQLManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Reads run synchronously once the writes queued before them are done, writes run asynchronously
 * and in their order on a shared {@link java.util.concurrent.ExecutorService ExecutorService}.
 */

public class BankManager implements BankAPI {

    /**
     * Core size 0, max size 1 and an unbounded FIFO queue allow at most one worker, so tasks run
     * one at a time in submission order. Because the field is static, that order holds across
     * every BankManager instance.
     */
    public static final ExecutorService EXECUTOR_SERVICE = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    private final MySQLManager mySql;
    private final String table;

    public BankManager(MySQLManager mySQLManager, String table) {
        mySql = mySQLManager;
        this.table = table;
    }

    //GET

    @Override
    public long getCoins(String identifier) {
        // Stays -1 if no row matches; if several rows match, the first row's coins are returned.
        long coins = -1L;
        // Joining an empty task blocks until the executor has run everything queued before it, so
        // this read sees earlier set, insert and delete calls.
        CompletableFuture.runAsync(() -> {}, EXECUTOR_SERVICE).join();

        try (PreparedStatement st = mySql.getConnection().prepareStatement("SELECT coins FROM "+table+" WHERE name = ? OR UUID = ?")) {
            st.setString(1, identifier);
            st.setString(2, identifier);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    coins = rs.getLong("coins");
                }
            }
        } catch (SQLException e) {
            CoinBank.coinBank().getLogger().warning(e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return coins;

    }

    //SET

    @Override
    public void setCoins(String identifier, long coins) {
        // Returns at once and the UPDATE runs later. For an unknown identifier the UPDATE matches
        // no row, so no row is created.
        EXECUTOR_SERVICE.execute(()-> {
            try (PreparedStatement st = mySql.getConnection().prepareStatement("UPDATE "+table+" SET coins=? WHERE name = ? OR UUID = ?")){

                st.setLong(1, coins);
                st.setString(2, identifier);
                st.setString(3, identifier);
                st.executeUpdate();

            } catch (SQLException e) {
                CoinBank.coinBank().getLogger().warning(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * The lock stops two calls on this instance from reading the same old balance: the set is
     * queued before the lock is released, and the next getCoins waits for it. E.g. with 100 coins,
     * addCoins(id, 50) queues 150, then removeCoins(id, 30) reads 150 and queues 120.
     */
    @Override
    public synchronized void addCoins(String identifier, long coins) {
        //First we add the transaction value to the current value and then set that new value to the database
        long value = getCoins(identifier) + coins;
        setCoins(identifier, value);
    }

    @Override
    public synchronized void removeCoins(String identifier, long coins) {
        //First we remove the transaction value from the current value and then set that new value to the database
        long value = getCoins(identifier) - coins;
        setCoins(identifier, value);
    }

    /**
     * The manipulator gets -1 for an unknown player and must not return null, since its result is
     * unboxed into a long.
     */
    @Override
    public synchronized void changeCoins(String identifier, @NotNull Function<Long, Long> manipulator) {
        long value = manipulator.apply(getCoins(identifier));
        setCoins(identifier, value);
    }

    @Override
    public boolean containedInDatabase(String identifier) {
        boolean contained = false;

        // This is the same lookup as getCoins but without the executor barrier, so it sees only
        // writes the executor has already run.
        try (PreparedStatement st = mySql.getConnection().prepareStatement("SELECT coins FROM "+table+" WHERE name = ? OR UUID = ?")) {
            st.setString(1, identifier);
            st.setString(2, identifier);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    contained = true;
                }
            }
        } catch (SQLException e) {
            CoinBank.coinBank().getLogger().warning(e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return contained;
    }

    @Override
    public void insertIgnoreToDatabase(String UUID, String name) {
        EXECUTOR_SERVICE.execute(() -> {
            // Jetzt wird der Spieler in die Datenbank einsortiert
            // Diese Methode macht alles mit einem Aufruf
            try (PreparedStatement st = mySql.getConnection().prepareStatement("INSERT IGNORE INTO " +table+" (UUID, name, coins) VALUES (?, ?, ?)")){
                st.setString(1, UUID);
                st.setString(2, name);
                // New rows start at 0 coins. With INSERT IGNORE, MySQL skips a row that clashes
                // with an existing key instead of failing.
                st.setLong(3, 0);
                st.executeUpdate();
            } catch (SQLException e) {
                CoinBank.coinBank().getLogger().warning(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * The balance is read before the DELETE is queued, so the result is the value before deletion,
     * or -1 if no row matched.
     */
    @Override
    public long delete(String identifier) {
        // Was wurde gelöscht
        long value = getCoins(identifier);

        // Einen Befehl zum löschen in die Datenbank senden
        EXECUTOR_SERVICE.execute(()-> {
            try (PreparedStatement st = mySql.getConnection().prepareStatement("DELETE FROM " + table +" WHERE name = ? OR UUID = ?")) {

                st.setString(1, identifier);
                st.setString(2, identifier);
                st.execute();

            } catch (SQLException e) {
                CoinBank.coinBank().getLogger().warning(e.getMessage());
                e.printStackTrace();
            }
        });
        return value;
    }

    @Override
    @ApiStatus.Experimental
    public <R> Optional<R> runSafe(String identifier, BiFunction<BankAPI, String, R> function) {
        // The function runs only when a row exists, and it gets this manager and the identifier.
        // Optional.of throws if the function returns null.
        if (containedInDatabase(identifier)){
            return Optional.of(function.apply(this, identifier));
        }else return Optional.empty();
    }
}
