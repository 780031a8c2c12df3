// Stand-in for the io.liteglue SQLite driver (see SQLiteConnector): a prepared sqlite-jdbc
// statement. The first step runs it; for a query each step moves to the next row and answers
// whether there is one, and the getColumn methods read that row (0-based columns).
package io.liteglue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLiteStatement {
    private final PreparedStatement statement;
    private boolean executed = false;
    private ResultSet row;

    SQLiteStatement(PreparedStatement statement) {
        this.statement = statement;
    }

    public void bindInteger(int index, int value) throws SQLException {
        statement.setInt(index, value);
    }

    public void bindLong(int index, long value) throws SQLException {
        statement.setLong(index, value);
    }

    public void bindDouble(int index, double value) throws SQLException {
        statement.setDouble(index, value);
    }

    public void bindTextNativeString(int index, String value) throws SQLException {
        statement.setString(index, value);
    }

    public boolean step() throws SQLException {
        if (!executed) {
            executed = true;
            if (statement.execute()) {
                row = statement.getResultSet();
            }
        }
        return row != null && row.next();
    }

    public int getColumnInteger(int column) throws SQLException {
        return row.getInt(column + 1);
    }

    public long getColumnLong(int column) throws SQLException {
        return row.getLong(column + 1);
    }

    public double getColumnDouble(int column) throws SQLException {
        return row.getDouble(column + 1);
    }

    public String getColumnTextNativeString(int column) throws SQLException {
        return row.getString(column + 1);
    }

    public void dispose() throws SQLException {
        statement.close();
    }
}
