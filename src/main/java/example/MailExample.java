/*
 * Command-line driver for the mail layer, with two modes picked by the first argument. In read
 * mode it builds the module's processor through EmailProcessorFactory, prints each mail it returns
 * and marks each one read. In send mode it fills a SystemAlertHistoryDTO from the arguments and
 * inserts a pending row in vbSystemAlertHistory to get an ID. It then hands the alert to
 * AlertMailSender and polls that row until the status leaves pending. Any other arguments print
 * the usage line.
 */
package example;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import systemalert.SystemAlertHistoryDTO;

import zalvaria.EmailCustomDTO;
import zalvaria.EmailProcessor;
import zalvaria.EmailProcessorFactory;
import zalvaria.MailReadResponse;
import zalvaria.mailsender.AlertMailSender;

/**
 * Does the caller's part, as the rest of the back end would:
 * read MODULE                              reads a module's mailbox (1 invoice, 2 buyer rate, 3 supplier rate)
 * send TO SUBJECT BODY TYPE [FILE]         queues one alert and waits until the worker has handled it
 */
public class MailExample {

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("read")) {
            EmailProcessor processor = EmailProcessorFactory.createEmailProcessor(Integer.parseInt(args[1]));
            MailReadResponse response = processor.getUnreadTopCountMails();
            System.out.println(response.getStatus() + " " + response.getMessage());
            // Marking each printed mail read keeps the next run from returning it again.
            for (Object mail : response.getEmailList()) {
                // The list holds Object, so each entry is cast back to the DTO the back ends add.
                EmailCustomDTO dto = (EmailCustomDTO) mail;
                System.out.println(dto.getFromAddress() + " | " + dto.getSubject() + " | " + dto.getFilePath());
                processor.updateReadStatus(dto.getMessageID());
            }
        } else if (args.length >= 5 && args[0].equals("send")) {
            SystemAlertHistoryDTO alert = new SystemAlertHistoryDTO();
            alert.setMailToList(args[1]);
            alert.setMailSubject(args[2]);
            alert.setMailContent(args[3]);
            alert.setMailType(Integer.parseInt(args[4]));
            alert.setMailAttachments(args.length > 5 ? args[5] : null);
            try (Connection connection = DatabaseManager.getInstance().getConnection();
                 PreparedStatement insert = connection.prepareStatement(
                         "INSERT INTO vbSystemAlertHistory (sahMailStatus) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
                 PreparedStatement select = connection.prepareStatement(
                         "SELECT sahMailStatus FROM vbSystemAlertHistory WHERE sahID = ?")) {
                // The row must exist before sending, because the worker records the outcome by
                // updating this sahID.
                insert.setInt(1, SystemAlertHistoryDTO.STATUS_PENDING);
                insert.executeUpdate();
                ResultSet keys = insert.getGeneratedKeys();
                // Only one row was inserted, so the first generated key is its sahID.
                keys.next();
                alert.setID(keys.getLong(1));
                AlertMailSender.sendAlertByMail(alert);
                select.setLong(1, alert.getID());
                // The first check runs at once, and the 200 ms sleep follows every check,
                // including the last. The loop ends as soon as the stored status is anything other
                // than pending.
                for (int status = SystemAlertHistoryDTO.STATUS_PENDING; status == SystemAlertHistoryDTO.STATUS_PENDING; Thread.sleep(200)) {
                    ResultSet resultSet = select.executeQuery();
                    resultSet.next();
                    status = resultSet.getInt(1);
                    if (status != SystemAlertHistoryDTO.STATUS_PENDING) {
                        // Any status other than sent is reported as failed.
                        System.out.println("alert " + alert.getID() + (status == SystemAlertHistoryDTO.STATUS_SENT ? " sent" : " failed"));
                    }
                }
            }
        } else {
            System.out.println("usage: read MODULE | send TO SUBJECT BODY TYPE [FILE]");
        }
        // System.exit ends the process even while other non-daemon threads, such as the worker's,
        // are still running.
        System.exit(0);
    }
}
