/*
 * Opens one JDBC connection to MySQL with the host, port, database, user and password read from
 * the plugin's MySQL.yml, creates the coin table if it is missing, and offers helpers that run
 * statements on that connection. The constructor calls connect before createTable, because connect
 * sets the table field that createTable reads. Failures are logged through the plugin logger
 * instead of thrown, except a failed reconnect in getResult.
 */
package de.pelberix.forestgames.coinbank;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.Configuration;

public class MySQLManager {

    /**
     * The one connection every helper uses. It stays null when connecting failed, and disconnect
     * closes it but leaves the field set.
     */
    private Connection con;
    /**
     * connect overwrites this with MySQL.Table as soon as it reads the config, even if opening the
     * connection then fails.
     */
    private String table = "bank";

    public MySQLManager() {
        try {
            connect();
        } catch (SQLException ex) {
            CoinBank.coinBank().getLogger().warning(ex.getMessage());
            ex.printStackTrace();
        }
        // Skipped if connect failed, in which case con is still null.
        if (isConnected()) {
            createTable();
        }
    }

    private void connect() throws SQLException {
        // Returns without doing anything once a connection object exists, so a second call never
        // replaces an open connection.
        if (!isConnected()) {


            Configuration mySQLConfig = CoinBank.coinBank().getMySQLConfig();

            String host = mySQLConfig.getString("MySQL.Host");
            String database = mySQLConfig.getString("MySQL.Database");
            table = mySQLConfig.getString("MySQL.Table");

            String user = mySQLConfig.getString("MySQL.User");
            String password = mySQLConfig.getString("MySQL.Password");
            int port = mySQLConfig.getInt("MySQL.Port");

            con = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database + "?autoReconnect=true", ""
                    + user, "" + password);
        }
    }

    public Connection getConnection() {
        return con;
    }

    public void disconnect() {
        if (isConnected()) {
            try {
                con.close();
            } catch (Exception ex) {
                CoinBank.coinBank().getLogger().warning(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    private void createTable() {

        // The table name is spliced into the SQL text. IF NOT EXISTS means later startups leave an
        // existing table and its rows alone.
        try (PreparedStatement st = con.prepareStatement("CREATE TABLE IF NOT EXISTS " + table + " (UUID VARCHAR(40) PRIMARY KEY, name VARCHAR(17), coins INT(20))")) {
            st.executeUpdate();
        } catch (SQLException ex) {
            CoinBank.coinBank().getLogger().warning(ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Only checks that a connection was assigned, so this stays true after disconnect has closed
     * it.
     */
    public boolean isConnected() {
        return con != null;
    }

    /**
     * Runs a raw SQL write. The call is skipped when there is no connection, and SQL errors are
     * logged, not thrown.
     */
    public void update(String qry) {
        if (isConnected()) {
            try (Statement st = con.createStatement()) {
                st.executeUpdate(qry);
            } catch (SQLException ex) {
                CoinBank.coinBank().getLogger().warning(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    // Returns null if the query failed; a reconnect is attempted in that case.
    public ResultSet getResult(String sql) {
        ResultSet rs = null;
        try {
            Statement st = con.createStatement();
            // The statement is not closed here; closeOnCompletion lets JDBC close it once the
            // caller closes the returned ResultSet, so callers must close it.
            st.closeOnCompletion();
            rs = st.executeQuery(sql);
        } catch (SQLException ex) {
            try {
                // A failure while reconnecting is rethrown unchecked, unlike the logged failures
                // in the other helpers.
                connect();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rs;
    }
}
