/*
 * Reads unread inbox mail and sends alert mail through Exchange Web Services as one EmailProcessor
 * implementation. The constructor stores the settings in the base class and builds an
 * ExchangeService with web credentials. A read goes from getUnreadTopCountMails to
 * getUnreadEmails, which binds the oldest unread messages up to the fetch count, and then to
 * getCustomEmailDTO. That step saves the first attachment with an allowed extension and turns each
 * message into an EmailCustomDTO. Messages without attachments are marked read there; the others
 * are not, and updateReadStatus is left for that. sendMail builds a message from a
 * SystemAlertHistoryDTO and returns 200, 404 or 409.
 */
package zalvaria.microsoftews;

import zalvaria.EmailCustomDTO;
import zalvaria.EmailProcessor;
import zalvaria.EmailProcessorFactory;
import zalvaria.EmailProcessorUtils;
import zalvaria.MailReadResponse;
import zalvaria.MailSendResponse;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import systemalert.SystemAlertHistoryDTO;

import util.ConfigurationProperties;

public class MicrosoftEWSProcessor extends EmailProcessor {

    /**
     * A constructor failure is only logged, so the object is still built, with this left null or
     * partly configured.
     */
    private ExchangeService service;

    public MicrosoftEWSProcessor(String url, String username, String password, String domain, String email,
                                 int emailCountToFetch, String filePath, List<String> allowedExtensions, String purposeOfUse) {

        setUrl(url);
        setUsername(username);
        setPassword(password);
        setDomain(domain);
        setEmail(email);
        setEmailCountToFetch(emailCountToFetch);
        setDirToSaveAttachment(filePath);
        setAllowedExtensions(allowedExtensions);
        setPurposeOfUse(purposeOfUse);
        setProcessType(EmailProcessorFactory.EWS);

        try {
            // The Exchange2010_SP2 schema version is fixed here for every request made by this
            // service.
            service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
            service.setUrl(new URI(url));
            ExchangeCredentials credentials = new WebCredentials(username, password, domain);
            service.setCredentials(credentials);
        } catch (Exception e) {
            logger.error("Exception: ", e);
        }
    }

    @Override
    public MailReadResponse getUnreadTopCountMails() {
        MailReadResponse mailReadResponse = getUnreadEmails();
        if (mailReadResponse.getStatus() != 200) {
            return mailReadResponse;
        }
        return getCustomEmailDTO(mailReadResponse);
    }

    @Override
    public void updateReadStatus(Object messageID) {
        try {
            EmailMessage emailMessage;
            emailMessage = EmailMessage.bind(service, (ItemId) messageID,
                    PropertySet.FirstClassProperties);
            emailMessage.setIsRead(true);
            // AlwaysOverwrite makes the read flag win over any conflicting change held on the
            // server.
            emailMessage.update(ConflictResolutionMode.AlwaysOverwrite);
        } catch (Exception exception) {
            logger.error("Exception updating mail status:", exception);
        }
    }

    /**
     * On entry the response list holds EmailMessage objects, and on exit it holds EmailCustomDTO
     * objects.
     */
    private MailReadResponse getCustomEmailDTO(MailReadResponse mailReadResponse) {
        List<Object> emailCustomDTOS = new ArrayList<>();

        for (Object emailObject : mailReadResponse.getEmailList()) {
            EmailMessage emailMessage;
            try {
                emailMessage = (EmailMessage) emailObject;

                String fromAddress = emailMessage.getFrom().getAddress();
                String subject = emailMessage.getSubject();
                String body = emailMessage.getBody().toString();
                long emailReceivedTime = emailMessage.getDateTimeReceived().getTime();
                AttachmentCollection attachmentCollection = emailMessage.getAttachments();

                // Mail with no attachments is marked read and left out of the result, so the next
                // fetch will not return it.
                if (attachmentCollection == null || attachmentCollection.getItems().size() == 0) {
                    logger.info("No attachment found");
                    updateReadStatus(emailMessage.getId());
                    continue;
                }

                boolean isAttachmentFound = false;
                String attachmentName = "";
                String filePath = "";

                for (Attachment currentAttachment : attachmentCollection) {
                    // load fetches the attachment from the server before its name and content are
                    // used.
                    currentAttachment.load();

                    try {
                        attachmentName = FilenameUtils.getName(currentAttachment.getName());
                        // The extension is lowercased and has no dot, so allowedExtensions must
                        // hold entries like "csv"; for example "report.CSV" gives "csv" and
                        // matches.
                        String extension = Objects.requireNonNull(FilenameUtils.getExtension(attachmentName)).toLowerCase();
                        if (!getAllowedExtensions().contains(extension)) {
                            logger.info("attachment  extension {} not matching with allowed extensions {} ", extension, getAllowedExtensions());
                            continue;
                        }
                    } catch (Exception e) {
                        logger.error("attachmentName error " + e);
                        // An attachment whose name cannot be handled is skipped; the other
                        // attachments are still examined.
                        continue;
                    }

                    FileAttachment attachment = (FileAttachment) currentAttachment;
                    // The saved name is the receive time in seconds, then an underscore, then the
                    // attachment name. For example, 5,000 ms and "a.csv" give "5_a.csv" in the
                    // attachment directory.
                    File file = new File(getDirToSaveAttachment() + File.separator + emailReceivedTime / 1000 + "_" + attachmentName);
                    FileUtils.writeByteArrayToFile(file, attachment.getContent());
                    filePath = file.getAbsolutePath();
                    isAttachmentFound = true;
                    // Only the first matching attachment is saved; any later attachments on the
                    // same mail are ignored.
                    break;
                }
                logger.info("is File attachment found: {}", isAttachmentFound);

                // With no match, filePath stays empty while attachmentName may still hold a
                // rejected name, so filePath is what shows whether a file was saved.
                EmailCustomDTO emailCustomDTO = getEmailDtoCustom(emailMessage.getId(), subject, fromAddress, body, emailReceivedTime, attachmentName, filePath);
                emailCustomDTOS.add(emailCustomDTO);
            } catch (Exception ex) {
                logger.error("Exception:", ex);
                // One failure ends the whole batch: the status becomes 500, and only the DTOs
                // built so far are kept, so the rest of the fetched messages drop out.
                mailReadResponse.setStatus(500);
                mailReadResponse.setEmailList(emailCustomDTOS);
                mailReadResponse.setMessage(ex.getMessage());
                return mailReadResponse;
            }
        }
        mailReadResponse.setEmailList(emailCustomDTOS);
        return mailReadResponse;
    }

    public MailReadResponse getUnreadEmails() {
        // The response starts as a success, and bound messages are appended straight to its list
        // below.
        MailReadResponse mailReadResponse = new MailReadResponse(200, "Successfully fetched mailbox");

        try {
            Folder folder = Folder.bind(service, WellKnownFolderName.Inbox);
            // This is an And collection with one condition, so it filters on IsRead being false
            // alone.
            SearchFilter sf = new SearchFilter.SearchFilterCollection(LogicalOperator.And,
                    new SearchFilter.IsEqualTo(EmailMessageSchema.IsRead, false));

            // The page size caps results, and the sort is oldest first; for example, a count of 10
            // with 25 unread mails returns the 10 oldest.
            ItemView itemView = new ItemView(getEmailCountToFetch());
            itemView.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);

            FindItemsResults<Item> emailItems = service.findItems(folder.getId(), sf, itemView);

            // An empty inbox returns success with no messages.
            if (emailItems == null || emailItems.getItems().size() == 0) {
                return mailReadResponse;
            }

            EmailMessage emailMessage;

            for (Item item : emailItems) {
                // Each hit is rebound with first-class properties to load the fields that
                // getCustomEmailDTO reads, at one server call per message.
                emailMessage = EmailMessage.bind(service, item.getId(),
                        PropertySet.FirstClassProperties);
                mailReadResponse.getEmailList().add(emailMessage);
            }
        } catch (Exception e) {
            logger.error("Exception: ", e);
            // Messages bound before the failure stay in the list, but the 500 status makes
            // getUnreadTopCountMails return them without conversion.
            mailReadResponse.setStatus(500);
            mailReadResponse.setMessage(e.getMessage());
        }
        return mailReadResponse;
    }


    @Override
    public MailSendResponse sendMail(SystemAlertHistoryDTO alertHistoryDTO) {
        logger.debug("Sending email to " + alertHistoryDTO.getMailToList());
        try {
            EmailMessage message = new EmailMessage(service);
            message.setSubject(alertHistoryDTO.getMailSubject());
            message.setBody(new MessageBody(alertHistoryDTO.getMailContent()));
            // Each entry is trimmed before validation, and invalid addresses are skipped rather
            // than failing the send.
            String[] toEmails = alertHistoryDTO.getMailToList().split(MAIL_SENDER_SEPARATOR);
            for (String toEmail : toEmails) {
                if (EmailProcessorUtils.validateIfIncorrectEmail(toEmail.trim())) {
                    logger.debug("Skipping to email: {} as its not a valid email", toEmail);
                    continue;
                }
                message.getToRecipients().add(toEmail.trim());
            }
            // If every address was rejected, 404 is returned before any BCC, attachment or send
            // step.
            if (message.getToRecipients().getCount() == 0) {
                logger.error("to email is not found. to email value: {}", alertHistoryDTO.getMailToList());
                return new MailSendResponse(404, "To Recipients is not found.");
            }

            String clientMailBCCList = ConfigurationProperties.getInstance().getValue("client.mail.common.bcc.list");
            // The common BCC list is added only when it is configured and the alert's account ID
            // is not -1.
            if (!clientMailBCCList.isEmpty() && alertHistoryDTO.getAlertAccountID() != -1L) {
                String[] bccList = clientMailBCCList.split(MAIL_SENDER_SEPARATOR);
                for (String bcc : bccList) {
                    if (EmailProcessorUtils.validateIfIncorrectEmail(bcc)) {
                        logger.debug("Skipping bcc email: {} as its not a valid email", bcc);
                        continue;
                    }
                    message.getBccRecipients().add(bcc.trim());
                }
            }

            if (alertHistoryDTO.getMailAttachments() != null) {
                // Blob data may first be written to the attachment path; if the file is still
                // missing, the mail goes out without it instead of failing.
                EmailProcessorUtils.saveFileFromBlobIfBlobDataPresent(alertHistoryDTO);
                File file = new File(alertHistoryDTO.getMailAttachments());

                if (!file.exists()) {
                    logger.error("File not found to save attachment. Sending mail without attachment.");
                } else {
                    message.getAttachments().addFileAttachment(file.getName(), file.getAbsolutePath());
                }
            }
            // sendAndSaveCopy also keeps a copy in the sender's Sent Items folder.
            message.sendAndSaveCopy();
        } catch (Exception e) {
            logger.error("Exception, ", e);
            // Any exception while building or sending, including a connection failure, is reported
            // as 409 with the exception message.
            return new MailSendResponse(409, "Error occurred to connect mail server:" + e.getMessage());
        }
        return new MailSendResponse(200, "Mail sent successfully.");
    }
}
