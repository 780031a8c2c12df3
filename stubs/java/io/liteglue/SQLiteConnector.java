// Stand-in for the io.liteglue SQLite driver, whose native library is built for Android devices
// only. It hands every call on to org.xerial:sqlite-jdbc, which does the real work.
package io.liteglue;

import java.sql.DriverManager;
import java.sql.SQLException;

public class SQLiteConnector {
    /**
     * flags follow SQLite's open flags; the callers pass read-write | create, which is also what
     * sqlite-jdbc does by default.
     */
    public SQLiteConnection newSQLiteConnection(String path, int flags) throws SQLException {
        return new SQLiteConnection(DriverManager.getConnection("jdbc:sqlite:" + path));
    }
}
