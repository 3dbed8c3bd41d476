/*
 * Integration tests that run processors built by EmailProcessorFactory against two local servers.
 * GreenMail provides SMTP and POP3 with authentication off, and StandInExchangeServer on port
 * 18025 keeps its mailboxes under dir/boxes. System properties, which ConfigurationProperties
 * reads on every lookup, choose the back end and point paths and URLs at these servers. Types 1
 * and 2 go through StandInExchangeServer and type 3 through GreenMail. The schema is loaded once,
 * and each test starts on type 3 with every mailbox emptied.
 */
package zalvaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalvaria.MailTestSupport.alert;
import static zalvaria.MailTestSupport.execute;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.Message;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandInExchangeServer;

import systemalert.SystemAlertHistoryDTO;
import systemalert.enums.AlertMailType;
import zalvaria.mailsender.AlertMailSender;

/**
 * Jobs J2 to J5: all three back ends, against GreenMail and the stand-in Exchange server; the
 * rules, on POP3/SMTP.
 */
public class MailBackEndsTest {

    /**
     * One temporary directory serves the whole class: saved attachments, read-ID files and the
     * mailboxes of StandInExchangeServer.
     */
    @TempDir
    static Path dir;
    static GreenMail greenMail;
    static HttpServer standIn;

    @BeforeAll
    static void start() throws Exception {
        MailTestSupport.loadSchema();
        // Saved attachments are expected directly in dir, as the path check in the first test
        // shows.
        System.setProperty("commonFilePath", dir.toString());
        System.setProperty("mail.exchange.url", "http://127.0.0.1:18025/EWS/Exchange.asmx");
        System.setProperty("graph.serviceRoot", "http://127.0.0.1:18025/v1.0");
        standIn = StandInExchangeServer.start(18025, dir.resolve("boxes").toFile());
        // The test setup uses GreenMail's ports 3025 and 3110, the same values the failure test
        // writes back into vbMailServerInformation.
        greenMail = new GreenMail(ServerSetupTest.SMTP_POP3).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
    }

    @AfterAll
    static void stop() {
        greenMail.stop();
        standIn.stop(0);
        // Clearing these lets later test classes fall back to the configuration file's values.
        for (String key : new String[]{"mailProcessingType", "commonFilePath", "mail.exchange.url", "graph.serviceRoot"}) {
            System.clearProperty(key);
        }
    }

    @BeforeEach
    void purge() throws Exception {
        // Each test starts on POP3/SMTP; a test that needs another back end sets the type itself.
        System.setProperty("mailProcessingType", "3");
        greenMail.purgeEmailFromAllMailboxes();
        // Emptying the mailboxes of StandInExchangeServer lets the file counts start from zero.
        FileUtils.deleteDirectory(dir.resolve("boxes").toFile());
    }

    @ParameterizedTest
    @ValueSource(strings = {"1", "2", "3"})
    void alertWithPdfIsSentReadBackAndMarkedRead(String mailProcessingType) throws Exception {
        System.setProperty("mailProcessingType", mailProcessingType);
        // One valid and one invalid address: the send is still expected to succeed, to the valid
        // one.
        SystemAlertHistoryDTO alert = alert("invoice@local.test; not an address", "Invoice 7", "<b>attached</b>");
        alert.setAlertAccountID(5);
        alert.setMailAttachments(dir.resolve("out/invoice.pdf").toString());
        // These bytes are written to the attachment path before sending, so the file need not
        // exist beforehand.
        alert.setMailAttachmentBlob("%PDF-1.4".getBytes());
        assertEquals(200, EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.MAIL_SEND).sendMail(alert).getStatus());
        // One copy for the common BCC address.
        assertEquals(1, mailProcessingType.equals("3") ? greenMail.getReceivedMessages().length - 1
                : dir.resolve("boxes/audit@local.test").toFile().list().length);

        // The invoice processor reads the mailbox the alert was just sent to.
        EmailProcessor reader = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.INVOICE_PROCESSING);
        MailReadResponse response = reader.getUnreadTopCountMails();
        assertEquals(200, response.getStatus());
        assertEquals(1, response.getEmailList().size());
        EmailCustomDTO mail = (EmailCustomDTO) response.getEmailList().get(0);
        assertEquals("alerts@local.test", mail.getFromAddress());
        assertEquals("Invoice 7", mail.getSubject());
        assertTrue(mail.getEmailBody().contains("<b>attached</b>"));
        assertEquals("invoice.pdf", mail.getFileName());
        // The saved name is the received time in seconds, an underscore and the file name;
        // 12345678 ms gives "12345_invoice.pdf" in dir.
        assertEquals(new File(dir.toFile(), mail.getDateTimeReceived() / 1000 + "_invoice.pdf").getAbsolutePath(), mail.getFilePath());
        assertEquals("%PDF-1.4", Files.readString(Path.of(mail.getFilePath())));

        // After marking the one mail read, a second read must return nothing.
        reader.updateReadStatus(mail.getMessageID());
        assertTrue(reader.getUnreadTopCountMails().getEmailList().isEmpty());
    }

    @Test
    void readLeavesOutMailsWithoutAttachmentAndSavesFirstAllowedOne() throws Exception {
        // Three mails: one without an attachment, one with only a .txt file and one with a PDF.
        GreenMailUtil.sendTextEmail("invoice@local.test", "x@local.test", "no attachment", "text", ServerSetupTest.SMTP);
        GreenMailUtil.sendAttachmentEmail("invoice@local.test", "x@local.test", "txt", "text", "ignore".getBytes(), "text/plain", "notes.txt", "", ServerSetupTest.SMTP);
        GreenMailUtil.sendAttachmentEmail("invoice@local.test", "x@local.test", "pdf", "text", "%PDF".getBytes(), "application/pdf", "a.PDF", "", ServerSetupTest.SMTP);

        EmailProcessor reader = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.INVOICE_PROCESSING);
        List<Object> mails = reader.getUnreadTopCountMails().getEmailList();
        assertEquals(2, mails.size());
        // The mail whose only attachment is not accepted is still returned, with an empty path.
        assertEquals("", ((EmailCustomDTO) mails.get(0)).getFilePath());
        // An upper-case ".PDF" is accepted and saved under its original name.
        assertEquals("a.PDF", ((EmailCustomDTO) mails.get(1)).getFileName());
        // The mail without attachment was marked read: the next read returns the other two only.
        assertEquals(2, reader.getUnreadTopCountMails().getEmailList().size());
    }

    @Test
    void sendAnswers404WithoutRecipientsAnd409AndReadAnswers500WhenServerIsDown() throws Exception {
        EmailProcessor sender = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.MAIL_SEND);
        // No address is valid, so 404 comes back before any connection is made.
        assertEquals(404, sender.sendMail(alert("nobody, @x", "s", "b")).getStatus());
        // Nothing listens on port 1, so sending fails with 409 and reading with 500.
        execute("UPDATE vbMailServerInformation SET msMailSeverPort = '1', msMailServerIncomingPort = 1");
        try {
            // A new processor is needed because the server row is read only when a processor is
            // built.
            sender = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.MAIL_SEND);
            assertEquals(409, sender.sendMail(alert("invoice@local.test", "s", "b")).getStatus());
            assertEquals(500, EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.INVOICE_PROCESSING).getUnreadTopCountMails().getStatus());
        } finally {
            // Restoring GreenMail's ports in finally keeps the later tests connecting even if an
            // assertion fails.
            execute("UPDATE vbMailServerInformation SET msMailSeverPort = '3025', msMailServerIncomingPort = 3110");
        }
    }

    @Test
    void alertSenderQueuesOnlyCompletePendingAlertsAndSendsRateAlertsThroughTheRateSender() throws Exception {
        // The worker's processors are built once, here on EWS, where each sender has its own mailbox.
        System.setProperty("mailProcessingType", "1");
        // An alert with an empty subject must already be marked failed when sendAlertByMail
        // returns, with no waiting.
        SystemAlertHistoryDTO noSubject = alert("ops@local.test", "", "body");
        noSubject.setID(execute("INSERT INTO vbSystemAlertHistory (sahMailStatus) VALUES (0)"));
        AlertMailSender.sendAlertByMail(noSubject);
        assertEquals(SystemAlertHistoryDTO.STATUS_FAILED, status(noSubject.getID()));

        SystemAlertHistoryDTO rateAlert = alert("ops@local.test", "rates", "body");
        // The rate-alert type sends this alert through the rate sender's own mailbox.
        rateAlert.setMailType(AlertMailType.GLOBAL_RATE_ALERT.value);
        rateAlert.setID(execute("INSERT INTO vbSystemAlertHistory (sahMailStatus) VALUES (0)"));
        AlertMailSender.sendAlertByMail(rateAlert);
        // Polls for up to 100 × 100 ms, ten seconds, while the worker handles the alert.
        for (int i = 0; i < 100 && status(rateAlert.getID()) == SystemAlertHistoryDTO.STATUS_PENDING; i++) {
            Thread.sleep(100);
        }
        assertEquals(SystemAlertHistoryDTO.STATUS_SENT, status(rateAlert.getID()));
        // The sent copy must appear in the rate sender's sent folder.
        assertEquals(1, dir.resolve("boxes/rate.alerts@local.test/sent").toFile().list().length);
    }

    @Test
    void accessErrorNoticeIsSentAtMostOncePerGap() throws Exception {
        EmailProcessor sender = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.MAIL_SEND);
        EmailProcessorUtils.sendNotificationForEmailMailAccessError(sender, "denied");
        EmailProcessorUtils.sendNotificationForEmailMailAccessError(sender, "denied");
        Message[] notices = greenMail.getReceivedMessagesForDomain("admin@local.test");
        assertEquals(1, notices.length);
        assertTrue(GreenMailUtil.getBody(notices[0]).contains("denied"));
        assertTrue(sender.getLastAccessErrorEmailSendingTime() > 0);
    }

    /**
     * Reads back the stored status of one alert through the shared execute helper.
     */
    private static long status(long alertID) throws Exception {
        return execute("SELECT sahMailStatus FROM vbSystemAlertHistory WHERE sahID = ?", alertID);
    }
}
