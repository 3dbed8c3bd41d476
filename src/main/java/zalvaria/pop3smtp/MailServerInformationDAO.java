/*
 * Reads mail server settings from the first row of the vbMailServerInformation table into a
 * MailServerInformationDTO. The base settings must all load, or the call returns null. The buyer
 * and supplier credentials are loaded in one guarded block, and the alert, rate and invoice
 * credentials in another. A failure in either block only leaves those fields unset, and the DTO is
 * still returned. The finally block releases the connection and statement whether the read
 * succeeds or fails.
 */
package zalvaria.pop3smtp;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.DatabaseUtil;

public class MailServerInformationDAO {

	private static final Logger logger = LoggerFactory.getLogger(MailServerInformationDAO.class);
	
    public MailServerInformationDTO getEmailServerInfo() {

        MailServerInformationDTO dto = null;
        Connection connection = null;
        Statement stmt = null;

        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();

            String sql = "SELECT * FROM vbMailServerInformation";
            ResultSet resultSet = stmt.executeQuery(sql);

            // Only the first row is read. If the table has no rows, dto stays null, so callers get
            // null both for an empty table and for a failure.
            if (resultSet.next()) {
                dto = new MailServerInformationDTO();

                dto.setMailServer(resultSet.getString("msMailServer"));
                dto.setFromAddress(resultSet.getString("msFrom"));
                dto.setMailServerPort(resultSet.getString("msMailSeverPort"));
                dto.setAuthFromServerChk(resultSet.getBoolean("msNeedAuthFromMailServer"));
                dto.setAuthEmailAddress(resultSet.getString("msAuthEmailAddress"));
                dto.setAuthEmailPass(resultSet.getString("msAuthEmailPassword"));

                dto.setTlsRequired(resultSet.getBoolean("msTlsRequired"));
                dto.setMailServerIncomingPort(resultSet.getInt("msMailServerIncomingPort"));
                
                // A failure here, such as a missing column, is only logged. Fields whose setters
                // ran before the failing getter keep their values.
                try{
	                dto.setBuyerAuthEmailAddress(resultSet.getString("msBuyerAuthEmailAddress"));
	                dto.setBuyerAuthEmailPass(resultSet.getString("msBuyerAuthEmailPassword"));
	                dto.setSupplierAuthEmailAddress(resultSet.getString("msSupplierAuthEmailAddress"));
	                dto.setSupplierAuthEmailPass(resultSet.getString("msSupplierAuthEmailPassword"));
                }catch(Exception ex) {
                	logger.warn("error while loading email for Buyer/Supplier Rate Inbox");
                }
                
                try{
	                dto.setAlertEmailAddress(resultSet.getString("msAlertEmailAddress"));
	                dto.setAlertEmailPass(resultSet.getString("msAlertEmailPass"));
	                dto.setRateEmailAddress(resultSet.getString("msRateEmailAddress"));
	                dto.setRateEmailPass(resultSet.getString("msRateEmailPass"));
	                dto.setInvoiceEmailAddress(resultSet.getString("msInvoiceEmailAddress"));
	                dto.setInvoiceEmailPass(resultSet.getString("msInvoiceEmailPass"));
                }catch(Exception ex) {
                	logger.warn("error while loading email for sms billing");
                }

            }

            resultSet.close();
        } catch (Exception exception){
        	logger.error("Error while getting email server information:",exception);

            // A failure in the query or in any base column discards the partly filled DTO instead
            // of returning it.
            return null;
        } finally {
        	DatabaseUtil.closeDbRelatedConnection(connection, stmt);
        }

        return dto;
    }
}
