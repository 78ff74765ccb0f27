/*
 * Holds the single MySQL connection for the coins plugin, configured from MySQL.yml in the plugin
 * data folder. It ensures the coin table exists and runs statements on that connection.
 * Construction connects first, because connect loads the table name that createTable needs.
 * CoinsManager obtains the connection from getConnection for each of its queries. Errors are
 * logged rather than thrown, except when a reconnect inside getResult fails.
 */
package de.pelberix.coinsapi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.Configuration;

public class MySQLManager {

    /**
     * Shared by all methods and by CoinsManager. It is null if connecting failed and is not reset
     * after closing.
     */
    private Connection con;
    /**
     * Replaced with the MySQL.Table value whenever connect reaches the config read, whether or not
     * the connection then opens.
     */
    private String table = "bank";

    public MySQLManager() {
        try {
            connect();
        } catch (SQLException ex) {
            CoinsAPIPlugin.coinsAPIPlugin().getLogger().warning(ex.getMessage());
            ex.printStackTrace();
        }
        // Skipped if connect failed, in which case con is still null.
        if (isConnected()) {
            createTable();
        }
    }

    private void connect() throws SQLException {
        // Guarded so that repeated calls keep an existing connection instead of opening another.
        if (!isConnected()) {


            Configuration mySQLConfig = CoinsAPIPlugin.coinsAPIPlugin().getMySQLConfig();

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
                CoinsAPIPlugin.coinsAPIPlugin().getLogger().warning(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    private void createTable() {

        // The table gets a UUID primary key of up to 40 characters, a name of up to 17 characters
        // and a coins column. Rerunning it on an existing table changes nothing.
        try (PreparedStatement st = con.prepareStatement("CREATE TABLE IF NOT EXISTS " + table + " (UUID VARCHAR(40) PRIMARY KEY, name VARCHAR(17), coins INT(20))")) {
            st.executeUpdate();
        } catch (SQLException ex) {
            CoinsAPIPlugin.coinsAPIPlugin().getLogger().warning(ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * A non-null test only; a closed connection still counts as connected.
     */
    public boolean isConnected() {
        return con != null;
    }

    /**
     * Executes an arbitrary SQL update. It does nothing without a connection and logs any
     * SQLException.
     */
    public void update(String qry) {
        if (isConnected()) {
            try (Statement st = con.createStatement()) {
                st.executeUpdate(qry);
            } catch (SQLException ex) {
                CoinsAPIPlugin.coinsAPIPlugin().getLogger().warning(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    // Returns null if the query failed; a reconnect is attempted in that case.
    public ResultSet getResult(String sql) {
        ResultSet rs = null;
        try {
            Statement st = con.createStatement();
            // The caller owns the returned ResultSet. Closing it also closes this statement
            // through closeOnCompletion.
            st.closeOnCompletion();
            rs = st.executeQuery(sql);
        } catch (SQLException ex) {
            try {
                // If this reconnect throws, the error escapes as a RuntimeException rather than
                // being logged.
                connect();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rs;
    }
}
