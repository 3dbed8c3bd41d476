/*
 * Sets up and feeds the test database. loadSchema drops five tables and re-creates them from
 * /schema.sql on the classpath. execute runs one parameterised statement and reduces its outcome
 * to a single number. alert fills a SystemAlertHistoryDTO with recipients, subject and content.
 */
package zalvaria;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import systemalert.SystemAlertHistoryDTO;

/**
 * Loads the shipped schema into the test database afresh, and builds alerts.
 */
public class MailTestSupport {

    public static void loadSchema() throws Exception {
        try (Connection connection = DatabaseManager.getInstance().getConnection();
             Statement statement = connection.createStatement()) {
            for (String table : new String[]{"intecSettings", "vbMailServerInformation", "vbEmailRatePlanSettings", "vbSystemAlertHistory", "vbSequencer"}) {
                statement.execute("DROP TABLE IF EXISTS " + table);
            }
            // The script is split on every semicolon, so schema.sql must keep semicolons out of
            // statement text; empty pieces, such as the one after the last semicolon, are skipped.
            for (String sql : new String(MailTestSupport.class.getResourceAsStream("/schema.sql").readAllBytes()).split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    public static long execute(String sql, Object... values) throws Exception {
        try (Connection connection = DatabaseManager.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            // A query yields the first column of its first row, or -1 when it has no rows; any
            // other statement yields its first generated key, or else its update count, e.g. 3 for
            // a DELETE of three rows.
            if (ps.execute()) {
                ResultSet resultSet = ps.getResultSet();
                return resultSet.next() ? resultSet.getLong(1) : -1;
            }
            ResultSet keys = ps.getGeneratedKeys();
            return keys.next() ? keys.getLong(1) : ps.getUpdateCount();
        }
    }

    public static SystemAlertHistoryDTO alert(String to, String subject, String content) {
        SystemAlertHistoryDTO alert = new SystemAlertHistoryDTO();
        alert.setMailToList(to);
        alert.setMailSubject(subject);
        alert.setMailContent(content);
        return alert;
    }
}
