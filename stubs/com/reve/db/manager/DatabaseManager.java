/*
 * Stand-in for the back end's own connection manager, which this mail layer can't have: it opens
 * a plain JDBC connection from the settings database.url, database.user and database.password.
 */
package com.reve.db.manager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import util.ConfigurationProperties;

public class DatabaseManager {
    private static final DatabaseManager instance = new DatabaseManager();

    public static DatabaseManager getInstance() {
        return instance;
    }

    public Connection getConnection() throws SQLException {
        ConfigurationProperties settings = ConfigurationProperties.getInstance();
        return DriverManager.getConnection(settings.getValue("database.url"),
                settings.getValue("database.user"), settings.getValue("database.password"));
    }
}
