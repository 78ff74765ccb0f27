/*
 * Implements CoinsAPI on the MySQL table. An identifier is matched against either the name column
 * or the UUID column. The add, remove and change methods read the current balance, compute a new
 * one and queue a set. Every write goes through EXECUTOR_SERVICE in order of submission, and the
 * plugin's onDisable waits on that same queue before disconnecting. Failed queued writes are only
 * logged, while failed reads throw RuntimeException.
 */
package de.pelberix.coinsapi.api;

import de.pelberix.coinsapi.CoinsAPIPlugin;
import de.pelberix.coinsapi.MySQLManager;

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
 * Reads run on the calling thread once the writes queued before them are done, while writes are
 * queued on a shared thread and so finish later than the call returns.
 */
public class CoinsManager implements CoinsAPI {

    /**
     * One thread that runs the writes in their order and ends after a minute without work; it is
     * never shut down anywhere in this class.
     */
    public static final ExecutorService EXECUTOR_SERVICE = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Each operation asks this holder for the connection when it runs, rather than keeping its
     * own.
     */
    private final MySQLManager mySql;
    /**
     * The MySQL.Table value, concatenated into every statement.
     */
    private final String table;

    public CoinsManager(MySQLManager mySQLManager, String table) {
        this.mySql = mySQLManager;
        this.table = table;
    }

    @Override
    public long getCoins(String identifier) {
        // -1 is returned when there is no matching row; a failed query throws.
        long coins = -1;
        // Joining an empty task blocks until every earlier queued write has run, because the
        // single thread works in order. For example, setCoins(x, 5) followed by getCoins(x)
        // returns 5 when x has a row.
        CompletableFuture.runAsync(() -> {}, EXECUTOR_SERVICE).join();
        // Binding the same value to both parameters lets callers pass either a player name or a
        // UUID. If several rows match, the first row returned is used.
        try (PreparedStatement st = mySql.getConnection().prepareStatement("SELECT coins FROM " + table + " WHERE name = ? OR UUID = ?")) {
            st.setString(1, identifier);
            st.setString(2, identifier);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    coins = rs.getLong("coins");
                }
            }
        } catch (SQLException ex) {
            CoinsAPIPlugin.coinsAPIPlugin().getLogger().warning(ex.getMessage());
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return coins;
    }

    @Override
    public void setCoins(String identifier, long coins) {
        // Runs asynchronously; a getCoins right after this call waits for it.
        EXECUTOR_SERVICE.execute(() -> {
           try (PreparedStatement st = mySql.getConnection().prepareStatement("UPDATE " + table + " SET coins=? WHERE name = ? OR UUID = ?")){
               st.setLong(1, coins);
               st.setString(2, identifier);
               st.setString(3, identifier);
               st.executeUpdate();
           } catch (SQLException ex) {
               CoinsAPIPlugin.coinsAPIPlugin().getLogger().warning(ex.getMessage());
               ex.printStackTrace();
           }
        });
    }

    /**
     * The read waits for queued writes, so successive adds build on each other. With a balance of
     * 10, addCoins(3) queues 13, and a following addCoins(4) reads 13 and queues 17.
     */
    @Override
    public synchronized void addCoins(String identifier, long coins) {
        // On a missing row, -1 + coins is written, but the UPDATE matches no row.
        long value = getCoins(identifier) + coins;
        setCoins(identifier, value);
    }

    @Override
    public synchronized void removeCoins(String identifier, long coins) {
        // There is no lower bound, so a balance of 5 minus 8 queues -3.
        long value = getCoins(identifier) - coins;
        setCoins(identifier, value);
    }

    @Override
    public synchronized void changeCoins(String identifier, @NotNull Function<Long, Long> manipulator) {
        // The manipulator receives -1 when no row matches the identifier.
        final long value = manipulator.apply(getCoins(identifier));
        setCoins(identifier, value);
    }

    @Override
    public boolean containedInDatabase(String identifier) {
        // Unlike getCoins, this method does not wait for the write queue, so a row queued by
        // insertIgnoreToDatabase may not be visible yet.
        boolean contained = false;
        try (PreparedStatement st = mySql.getConnection().prepareStatement("SELECT coins FROM " + table + " WHERE name = ? OR UUID = ?")) {
            st.setString(1, identifier);
            st.setString(2, identifier);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    contained = true;
                }
            }
        } catch (SQLException ex) {
            CoinsAPIPlugin.coinsAPIPlugin().getLogger().warning(ex.getMessage());
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return contained;
    }

    @Override
    public void insertIgnoreToDatabase(String UUID, String name) {
        EXECUTOR_SERVICE.execute(() -> {
            // IGNORE keeps an existing row with the same UUID key untouched instead of failing.
            try (PreparedStatement st = mySql.getConnection().prepareStatement("INSERT IGNORE INTO " + table + " (UUID, name, coins) VALUES (?, ?, ?)")){
                st.setString(1, UUID);
                st.setString(2, name);
                // New rows start with zero coins.
                st.setLong(3, 0);
                st.executeUpdate();
            } catch (SQLException ex) {
                CoinsAPIPlugin.coinsAPIPlugin().getLogger().warning(ex.getMessage());
                ex.printStackTrace();
            }
        });
    }

    @Override
    public long delete(String identifier) {
        // The read happens before the DELETE is queued, so the method returns the balance as it
        // was, or -1 when no row existed.
        final long value = getCoins(identifier);
        EXECUTOR_SERVICE.execute(() -> {
            try (PreparedStatement st = mySql.getConnection().prepareStatement("DELETE FROM " + table + " WHERE name = ? OR UUID = ?")){
                st.setString(1, identifier);
                st.setString(2, identifier);
                st.execute();
            } catch (SQLException ex) {
                CoinsAPIPlugin.coinsAPIPlugin().getLogger().warning(ex.getMessage());
                ex.printStackTrace();
            }
        });
        return value;
    }

    @ApiStatus.Experimental
    @Override
    public <R> Optional<R> runSafe(String identifier, BiFunction<CoinsAPI, String, R> function) {
        if(containedInDatabase(identifier)){
            // Optional.of throws NullPointerException if the function returns null.
            return Optional.of(function.apply(this, identifier));
        } else return Optional.empty();
    }
}
