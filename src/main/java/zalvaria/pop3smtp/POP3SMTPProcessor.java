/*
 * Mail back end that reads through POP3 and sends through SMTP, configured from one row of server
 * settings read when the processor is built. Reads walk the inbox in the server's order. Each read
 * skips IDs listed in a per-mailbox file, splits each mail into a body and its attachments, saves
 * the first accepted attachment and returns DTOs. Marking a mail read appends its ID to that file,
 * because the inbox is opened read-only and nothing is flagged on the server. Sending builds a
 * MIME message with an HTML part and an optional file, and hands it to Transport.
 */
package zalvaria.pop3smtp;

import zalvaria.EmailProcessor;
import zalvaria.EmailProcessorFactory;
import zalvaria.MailReadResponse;
import zalvaria.MailSendResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.sun.mail.pop3.POP3Folder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import systemalert.SystemAlertHistoryDTO;

/**
 * EmailProcessor that reads a mailbox through POP3 and sends through SMTP, with the server taken
 * from vbMailServerInformation. POP3 keeps no read flag, so the IDs of mails marked read are kept
 * in a file beside the saved attachments and left out of later reads.
 */
public class POP3SMTPProcessor extends EmailProcessor {

    /**
     * The field initializer runs on every construction, so a changed server row is seen only by
     * processors built afterwards; the tests rebuild the sender after changing the ports.
     */
    private final MailServerInformationDTO mailServerDTO = new MailServerInformationDAO().getEmailServerInfo();

    public POP3SMTPProcessor(int emailCountToFetch, String filePath, List<String> allowedExtensions, String purposeOfUse,
                             String email, String password) {
        setEmailCountToFetch(emailCountToFetch);
        setDirToSaveAttachment(filePath);
        setAllowedExtensions(allowedExtensions);
        setPurposeOfUse(purposeOfUse);
        setEmail(email);
        setPassword(password);
        setProcessType(EmailProcessorFactory.POP3SMTP);
    }

    /**
     * Sets only the purpose and type; the mailbox, password, count and attachment directory are
     * not set here.
     */
    public POP3SMTPProcessor(String purposeOfUse) {
        setPurposeOfUse(purposeOfUse);
        setProcessType(EmailProcessorFactory.POP3SMTP);
    }

    /**
     * A fresh Session is built from the stored server row on each call. SMTP authentication and
     * the Authenticator are used only when authFromServerChk is set, and STARTTLS follows
     * tlsRequired for both SMTP and POP3.
     */
    private Session getSession() {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", mailServerDTO.getMailServer());
        properties.put("mail.smtp.port", mailServerDTO.getMailServerPort());
        properties.put("mail.smtp.auth", String.valueOf(mailServerDTO.isAuthFromServerChk()));
        properties.put("mail.smtp.starttls.enable", String.valueOf(mailServerDTO.isTlsRequired()));
        properties.put("mail.pop3.starttls.enable", String.valueOf(mailServerDTO.isTlsRequired()));
        return Session.getInstance(properties, mailServerDTO.isAuthFromServerChk()
                ? new Authenticator(mailServerDTO.getAuthEmailAddress(), mailServerDTO.getAuthEmailPass()) : null);
    }

    private File getReadIDsFile() {
        return new File(getDirToSaveAttachment(), "." + getEmail() + ".read");
    }

    /**
     * Reads up to emailCountToFetch mails not yet marked read, in the server's order, oldest first.
     * Mails without attachments are marked read and left out; only the first allowed attachment is
     * saved. Stops at the first failure with 500 and the DTOs built so far.
     */
    @Override
    public MailReadResponse getUnreadTopCountMails() {
        MailReadResponse mailReadResponse = new MailReadResponse(200, "Successfully fetched mailbox");
        Store store = null;
        try {
            // The store is closed in the finally block whether or not the read succeeds.
            store = getSession().getStore("pop3");
            // The incoming port and this processor's own email and password are used here, not the
            // SMTP authentication pair.
            store.connect(mailServerDTO.getMailServer(), mailServerDTO.getMailServerIncomingPort(), getEmail(), getPassword());
            POP3Folder inbox = (POP3Folder) store.getFolder("INBOX");
            // Read-only means nothing on the server is deleted or flagged; the read state lives
            // only in the file.
            inbox.open(Folder.READ_ONLY);
            File readIDsFile = getReadIDsFile();
            // The list is loaded once per call; a missing file gives an empty list, and each
            // lookup scans it line by line.
            List<String> readIDs = readIDsFile.exists() ? FileUtils.readLines(readIDsFile, StandardCharsets.UTF_8) : List.of();
            int fetched = 0;
            for (Message message : inbox.getMessages()) {
                // The counter includes mails without attachments, so with a count of 5 and two
                // such mails at most 3 DTOs are returned.
                if (fetched >= getEmailCountToFetch()) {
                    break;
                }
                // The Message-ID header outlives a server's own UIDs, which may start again.
                String messageID = ((MimeMessage) message).getMessageID();
                // A mail without a Message-ID header falls back to the POP3 UID.
                if (messageID == null) {
                    messageID = inbox.getUID(message);
                }
                if (readIDs.contains(messageID)) {
                    continue;
                }
                fetched++;
                // POP3 gives no receipt time, so the Date header stands in for it, or the current
                // time when that header is missing.
                Date received = message.getSentDate() != null ? message.getSentDate() : new Date();
                Address[] from = message.getFrom();
                StringBuilder body = new StringBuilder();
                List<Part> attachments = new ArrayList<>();
                collectParts(message, body, attachments);
                if (attachments.isEmpty()) {
                    logger.info("No attachment found");
                    // Marking the mail read appends its ID, so the next read skips it.
                    updateReadStatus(messageID);
                    continue;
                }
                String attachmentName = "";
                String filePath = "";
                for (Part attachment : attachments) {
                    File file = getFileToSaveAttachment(attachment.getFileName(), received.getTime());
                    if (file != null) {
                        // The part's decoded content is streamed into the file.
                        FileUtils.copyInputStreamToFile(attachment.getInputStream(), file);
                        attachmentName = FilenameUtils.getName(attachment.getFileName());
                        filePath = file.getAbsolutePath();
                        break;
                    }
                }
                // The first From address is used; the body is the text found by collectParts.
                mailReadResponse.getEmailList().add(getEmailDtoCustom(messageID, message.getSubject(),
                        from != null && from.length > 0 ? ((InternetAddress) from[0]).getAddress() : null,
                        body.toString(), received.getTime(), attachmentName, filePath));
            }
            // Closing with false expunges nothing. After an exception this line is skipped, and
            // closing the store in finally ends the session instead.
            inbox.close(false);
        } catch (Exception e) {
            logger.error("Exception: ", e);
            mailReadResponse.setStatus(500);
            mailReadResponse.setMessage(e.getMessage());
        } finally {
            try {
                if (store != null) {
                    store.close();
                }
            } catch (Exception e) {
                logger.error("Exception: ", e);
            }
        }
        return mailReadResponse;
    }

    /**
     * Walks multiparts depth-first in order. A part with a file name or an attachment disposition
     * becomes an attachment, even when inline. Otherwise the first text part found becomes the
     * body; in a plain-plus-HTML alternative that is the plain part.
     */
    private void collectParts(Part part, StringBuilder body, List<Part> attachments) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectParts(multipart.getBodyPart(i), body, attachments);
            }
        } else if (part.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            attachments.add(part);
        } else if (body.length() == 0 && part.isMimeType("text/*")) {
            // The check on an empty body keeps later text parts out, but an empty first text part
            // lets the next one in.
            body.append(part.getContent());
        }
    }

    /**
     * Records the mail's ID as read, so that later reads leave it out.
     */
    @Override
    public void updateReadStatus(Object messageID) {
        try {
            // Opens in append mode with one ID per line, creating the file if needed. Marking an
            // ID twice adds a duplicate line, which changes nothing for later lookups.
            FileUtils.writeStringToFile(getReadIDsFile(), messageID + System.lineSeparator(), StandardCharsets.UTF_8, true);
        } catch (Exception exception) {
            logger.error("Exception updating mail status:", exception);
        }
    }

    @Override
    public MailSendResponse sendMail(SystemAlertHistoryDTO alertHistoryDTO) {
        logger.debug("Sending email to " + alertHistoryDTO.getMailToList());
        try {
            MimeMessage message = new MimeMessage(getSession());
            // The sender is always the server row's from address, never a field of the alert.
            message.setFrom(new InternetAddress(mailServerDTO.getFromAddress()));
            message.setSubject(alertHistoryDTO.getMailSubject(), "UTF-8");
            for (String toEmail : getValidEmails(alertHistoryDTO.getMailToList())) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmail));
            }
            // getRecipients answers null when no To address was added, as with "nobody, @x".
            if (message.getRecipients(Message.RecipientType.TO) == null) {
                logger.error("to email is not found. to email value: {}", alertHistoryDTO.getMailToList());
                return new MailSendResponse(404, "To Recipients is not found.");
            }
            for (String bcc : getCommonBccEmails(alertHistoryDTO)) {
                message.addRecipient(Message.RecipientType.BCC, new InternetAddress(bcc));
            }
            // The HTML part always comes first; the file, if any, follows as a second part.
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setContent(alertHistoryDTO.getMailContent(), "text/html; charset=UTF-8");
            multipart.addBodyPart(text);
            File file = getAttachmentFile(alertHistoryDTO);
            if (file != null) {
                MimeBodyPart attachment = new MimeBodyPart();
                // attachFile takes the part's file name from the file.
                attachment.attachFile(file);
                multipart.addBodyPart(attachment);
            }
            message.setContent(multipart);
            // Transport.send uses the session's host, port, TLS and Authenticator.
            Transport.send(message);
        } catch (Exception e) {
            logger.error("Exception, ", e);
            // Connection and authentication failures land here; in the tests, port 1 gives this
            // 409.
            return new MailSendResponse(409, "Error occurred to connect mail server:" + e.getMessage());
        }
        return new MailSendResponse(200, "Mail sent successfully.");
    }
}
