/*
 * Opens a JDBC connection from the url, user and password in a classpath properties file and keeps
 * it in a per-thread slot, so that close, called later on the same thread, ends that same
 * connection. The settings file is read again on every open.
 */
package com.welvirel.opencms.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens the module's database connection with the settings in welvirel-db.properties. Pages
 * share one factory from parallel threads, so each thread closes the connection it opened.
 */
public class ConnectionFactory {

    /**
     * Holds only the connection most recently opened by each thread; a second open on the same
     * thread before close replaces it here.
     */
    private final ThreadLocal<Connection> conn = new ThreadLocal<Connection>();

    public Connection open() throws Exception {
        Properties settings = new Properties();
        InputStream in = ConnectionFactory.class.getResourceAsStream("/welvirel-db.properties");
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        conn.set(DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"),
                settings.getProperty("password")));
        return conn.get();
    }

    public void close() throws SQLException {
        Connection opened = conn.get();
        // Clearing the slot before closing leaves it empty even if close throws.
        conn.remove();
        opened.close();
    }
}
