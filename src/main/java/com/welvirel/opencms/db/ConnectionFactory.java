package com.welvirel.opencms.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens the module's database connection with the settings in welvirel-db.properties.
 */
public class ConnectionFactory {

    private Connection conn;

    public Connection open() throws Exception {
        Properties settings = new Properties();
        InputStream in = ConnectionFactory.class.getResourceAsStream("/welvirel-db.properties");
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        conn = DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"),
                settings.getProperty("password"));
        return conn;
    }

    public void close() throws SQLException {
        conn.close();
    }
}
