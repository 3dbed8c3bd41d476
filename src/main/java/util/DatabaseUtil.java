package util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseUtil {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseUtil.class);

    public static void closeDbRelatedConnection(Connection connection, Statement statement) {
        closeDbRelatedConnection(connection, statement, null);
    }

    /**
     * Closes whatever is not null, result set first; failures are only logged.
     */
    public static void closeDbRelatedConnection(Connection connection, Statement statement, ResultSet resultSet) {
        for (AutoCloseable closeable : new AutoCloseable[]{resultSet, statement, connection}) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception e) {
                logger.error("Exception while closing: ", e);
            }
        }
    }

    /**
     * Stamps the table's last modification time in vbSequencer, so that the rest of the back end
     * reloads its cached copy.
     */
    public static void updateSequencer(String tableName, long time, Connection connection) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE vbSequencer SET table_LastModificationTime = ? WHERE table_name = ?")) {
            ps.setLong(1, time);
            ps.setString(2, tableName);
            ps.executeUpdate();
        }
    }
}
