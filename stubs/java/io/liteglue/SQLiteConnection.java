// Stand-in for the io.liteglue SQLite driver (see SQLiteConnector): one sqlite-jdbc connection.
package io.liteglue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLiteConnection {
    private final Connection connection;

    SQLiteConnection(Connection connection) {
        this.connection = connection;
    }

    public SQLiteStatement prepareStatement(String sql) throws SQLException {
        return new SQLiteStatement(connection.prepareStatement(sql));
    }

    public long getLastInsertRowid() throws SQLException {
        return queryLong("SELECT last_insert_rowid()");
    }

    public int getTotalChanges() throws SQLException {
        return (int) queryLong("SELECT total_changes()");
    }

    public void dispose() throws SQLException {
        connection.close();
    }

    private long queryLong(String sql) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return resultSet.next() ? resultSet.getLong(1) : 0;
        }
    }
}
