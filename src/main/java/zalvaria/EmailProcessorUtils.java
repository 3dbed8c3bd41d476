/*
 * Static helpers shared by the mail back ends, each opening and closing its own DatabaseManager
 * connection through DatabaseUtil. They read whether a rate-plan settings row exists, check an
 * address, write an alert's attachment bytes to its path, and record an alert as sent or failed.
 * They also send a throttled access-error notice through a given processor. The only state they
 * touch is that processor's last access-error sending time.
 */
package zalvaria;

import com.reve.db.manager.DatabaseManager;

import config.EmailRatePlanSettingsDTO;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.internet.InternetAddress;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systemalert.SystemAlertHistoryDTO;

import util.ConfigurationProperties;
import util.DatabaseUtil;

public class EmailProcessorUtils {
    private static final Logger logger = LoggerFactory.getLogger(EmailProcessorUtils.class);

    /**
     * The first row of vbEmailRatePlanSettings, or null when there is none or the read fails.
     */
    public static EmailRatePlanSettingsDTO getEmailRatePlanSettings() {
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            ps = connection.prepareStatement("select * from vbEmailRatePlanSettings");
            resultSet = ps.executeQuery();
            if (resultSet.next()) {
                // The row's columns are not read; a non-null result only signals that a row
                // exists. The finally block still closes everything before this value is returned.
                return new EmailRatePlanSettingsDTO();
            }
        } catch (Exception e) {
            logger.error("Exception at vbEmailRatePlanSettings DB access", e);
        } finally {
            DatabaseUtil.closeDbRelatedConnection(connection, ps, resultSet);
        }
        return null;
    }

    /**
     * True when the text is not one valid mail address.
     */
    public static boolean validateIfIncorrectEmail(String email) {
        try {
            // The second argument turns on strict parsing. Any exception, whether from parsing or
            // from validate, makes the method answer true; "not an address" is one example.
            new InternetAddress(email, true).validate();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Writes the alert's attachment bytes to its attachment path, when both are present.
     */
    public static void saveFileFromBlobIfBlobDataPresent(SystemAlertHistoryDTO alertHistoryDTO) throws Exception {
        byte[] blob = alertHistoryDTO.getMailAttachmentBlob();
        // An empty array is treated like a missing one, and nothing is written without a path.
        if (blob != null && blob.length > 0 && alertHistoryDTO.getMailAttachments() != null) {
            FileUtils.writeByteArrayToFile(new File(alertHistoryDTO.getMailAttachments()), blob);
        }
    }

    /**
     * Records the alert as sent or failed in vbSystemAlertHistory; failures are only logged.
     */
    public static void updateMailStatus(boolean sent, long alertID) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            ps = connection.prepareStatement("UPDATE vbSystemAlertHistory SET sahMailStatus = ? WHERE sahID = ?");
            // There is no way back to pending here: true stores 1 and false stores 2.
            ps.setInt(1, sent ? SystemAlertHistoryDTO.STATUS_SENT : SystemAlertHistoryDTO.STATUS_FAILED);
            ps.setLong(2, alertID);
            ps.executeUpdate();
        } catch (Exception e) {
            logger.error("Exception at updating mail status of alert " + alertID, e);
        } finally {
            // Only a statement was used, so the two-argument close leaves the result set as null.
            DatabaseUtil.closeDbRelatedConnection(connection, ps);
        }
    }

    /**
     * Tells the address in mail.access.error.notification.email that mails can't be sent, through
     * the given processor, at most once per REPEAT_EMAIL_GAP_FOR_ACCESS_ERROR.
     */
    public static void sendNotificationForEmailMailAccessError(EmailProcessor emailProcessor, String message) {
        long now = System.currentTimeMillis();
        // With a gap G and a last sending at time t, a call at t+G-1 returns without sending, and
        // a call at t+G sends.
        if (now - emailProcessor.getLastAccessErrorEmailSendingTime() < EmailProcessor.REPEAT_EMAIL_GAP_FOR_ACCESS_ERROR) {
            return;
        }
        // The time is stamped before sending, so a failed send still starts a new gap.
        emailProcessor.setLastAccessErrorEmailSendingTime(now);
        SystemAlertHistoryDTO notice = new SystemAlertHistoryDTO();
        // An unset key reads as "" through ConfigurationProperties.
        notice.setMailToList(ConfigurationProperties.getInstance().getValue("mail.access.error.notification.email"));
        notice.setMailSubject("Mail access error: " + emailProcessor.getPurposeOfUse());
        notice.setMailContent("Sending an alert mail failed: " + message);
        // The response is only logged, and its status changes nothing else.
        MailSendResponse response = emailProcessor.sendMail(notice);
        logger.info("Mail access error notice: {} {}", response.getStatus(), response.getMessage());
    }
}
