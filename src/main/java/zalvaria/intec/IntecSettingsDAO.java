/*
 * Reads and updates a one-row settings table through connections from DatabaseManager.
 * getIntecSettings maps the first row, column by column, into an IntecSettingsDTO.
 * updateLastMailReadTime writes the mail-read timestamp and then calls
 * DatabaseUtil.updateSequencer on the same connection. Both methods close their JDBC resources in
 * finally blocks.
 */
package zalvaria.intec;

import com.reve.db.manager.DatabaseManager;

import intec.IntecSettingsDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.DAOResult;
import util.DatabaseUtil;

public class IntecSettingsDAO {

	private static final Logger logger = LoggerFactory.getLogger(IntecSettingsDAO.class);
	/**
	 * Name passed to DatabaseUtil.updateSequencer; it matches the table named in the SQL strings.
	 */
	private static final String tableName = "intecSettings";

	public static IntecSettingsDTO getIntecSettings() {
		IntecSettingsDTO intecSettingsDTO = null;
		String sql = "select * from intecSettings";
		logger.debug(sql);

		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement(sql);
			resultSet = ps.executeQuery();
			// Only the first row is read and any extra rows are ignored; an empty table leaves the
			// result null, so callers must handle null.
			if (resultSet.next()) {
				intecSettingsDTO = new IntecSettingsDTO();
				intecSettingsDTO.setAccessEmail(resultSet.getString("isAccessEmail"));
				intecSettingsDTO.setAccessEmailPass(resultSet.getString("isAccessEmailPass"));
				intecSettingsDTO.setNotificationEmail(resultSet.getString("isNotificationEmail"));
				intecSettingsDTO.setAllowedEmail(resultSet.getString("isAllowedEmail"));
				intecSettingsDTO.setSeparator(resultSet.getString("isSeparator"));
				intecSettingsDTO.setSummaryFileType(resultSet.getString("isSummaryFileType"));
				intecSettingsDTO.setDetailFileType(resultSet.getString("isDetailFileType"));
				// Under JDBC, getLong and getInt return 0 for SQL NULL, so an unset timestamp or
				// position reads as 0 rather than failing.
				intecSettingsDTO.setLastMailReadTime(resultSet.getLong("isLastMailReadTime"));
				intecSettingsDTO.setVoiceKeyword(resultSet.getString("isVoiceKeyword"));
				intecSettingsDTO.setSmsKeyword(resultSet.getString("isSMSKeyword"));
				intecSettingsDTO.setVoiceInvoiceNumberPos(resultSet.getInt("isVoiceInvoiceNumberPos"));
				intecSettingsDTO.setSmsInvoiceNumberPos(resultSet.getInt("isSMSInvoiceNumberPos"));
				intecSettingsDTO.setVoiceOracleIDPos(resultSet.getInt("isVoiceOracleIDPos"));
				intecSettingsDTO.setSmsOracleIDPos(resultSet.getInt("isSMSOracleIDPos"));
				intecSettingsDTO.setLastModificationTime(resultSet.getLong("isLastModificationTime"));
			}
		} catch (Exception e) {
			logger.error("Exception at intecConfig DB access" + e);
		} finally {
			DatabaseUtil.closeDbRelatedConnection(connection, ps, resultSet);
		}
		return intecSettingsDTO;
	}

	public static DAOResult updateLastMailReadTime(long lastInboxReadTime) {
		DAOResult daoResult = new DAOResult();
		Connection connection = null;
		PreparedStatement ps = null;
		// This time goes to the sequencer as the change time; it is not the mail-read time being
		// stored.
		long currentTime = System.currentTimeMillis();
		try {
			connection = DatabaseManager.getInstance().getConnection();
			// There is no WHERE clause, so every row gets the value, in line with the single-row
			// read above.
			String sql = "UPDATE intecSettings SET isLastMailReadTime = " + lastInboxReadTime;
			logger.debug(sql);

			ps = connection.prepareStatement(sql);
			ps.executeUpdate();
			ps.close();

			// This runs only if the update did not throw, and a failure in either step yields
			// failure code 2 instead of 0.
			DatabaseUtil.updateSequencer(tableName, currentTime, connection);

			daoResult.setResult("updateLastMailReadTime success", true, 0);
		} catch (Exception ex) {
			logger.error("Exception at adding data to vbEmailRatePlanSettings", ex);
			daoResult.setResult("updateLastMailReadTime failure", false, 2);
		} finally {
			DatabaseUtil.closeDbRelatedConnection(connection, ps);
		}
		return daoResult;
	}

}
