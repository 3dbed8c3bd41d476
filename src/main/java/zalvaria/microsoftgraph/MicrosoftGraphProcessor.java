/*
 * Mail back end over Microsoft Graph for the single mailbox userID. The constructor stores its
 * settings in inherited EmailProcessor fields and builds a client that authenticates with a client
 * secret. Reads fetch unread inbox mails with their attachments, save the first acceptable file
 * attachment and return DTOs. Marking a mail read patches its isRead flag. Sending builds an HTML
 * message with valid To addresses, the common BCC list and an optional file, then posts it. If the
 * client could not be built it stays null, and every later call then fails inside its own catch.
 */
package zalvaria.microsoftgraph;

import zalvaria.EmailProcessor;
import zalvaria.EmailProcessorFactory;
import zalvaria.MailReadResponse;
import zalvaria.MailSendResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;

import okhttp3.Request;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import systemalert.SystemAlertHistoryDTO;

import util.ConfigurationProperties;

/**
 * EmailProcessor backed by Microsoft Graph, on the mailbox of userID. The setting
 * graph.serviceRoot, when set, replaces the Graph service root.
 */
public class MicrosoftGraphProcessor extends EmailProcessor {

    private GraphServiceClient<Request> graphClient;
    /**
     * Every request targets this mailbox; it is also stored as the processor's email.
     */
    private final String userID;

    public MicrosoftGraphProcessor(String tenantId, String clientId, String clientSecret, String userID,
                                   int emailCountToFetch, String filePath, List<String> allowedExtensions, String purposeOfUse) {
        this.userID = userID;
        setGraphTenantId(tenantId);
        setGraphClientId(clientId);
        setEmail(userID);
        setEmailCountToFetch(emailCountToFetch);
        setDirToSaveAttachment(filePath);
        setAllowedExtensions(allowedExtensions);
        setPurposeOfUse(purposeOfUse);
        setProcessType(EmailProcessorFactory.GRAPH);

        // As with EWS, setup failures are only logged and later calls fail in their own catch.
        try {
            // The .default scope asks for the permissions already granted to the app, as
            // client-credential tokens require.
            TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(
                    Collections.singletonList("https://graph.microsoft.com/.default"),
                    new ClientSecretCredentialBuilder().tenantId(tenantId).clientId(clientId).clientSecret(clientSecret).build());
            graphClient = GraphServiceClient.builder().authenticationProvider(authProvider).buildClient();
            // An unset setting reads as "", which keeps the library's default root; the tests
            // point this at a local server.
            String serviceRoot = ConfigurationProperties.getInstance().getValue("graph.serviceRoot");
            if (!serviceRoot.isEmpty()) {
                graphClient.setServiceRoot(serviceRoot);
            }
        } catch (Exception e) {
            logger.error("Exception: ", e);
        }
    }

    /**
     * Up to emailCountToFetch unread inbox mails, oldest first, with their attachments. Mails
     * without attachments are marked read and left out; only the first allowed attachment is
     * saved. Stops at the first failure with 500 and the DTOs built so far.
     */
    @Override
    public MailReadResponse getUnreadTopCountMails() {
        MailReadResponse mailReadResponse = new MailReadResponse(200, "Successfully fetched mailbox");
        try {
            // The date condition holds for every mail, so only isRead narrows the result. Only the
            // first page is read, and top limits it to emailCountToFetch. Expanding attachments
            // brings their contents back in the same response.
            List<Message> messages = graphClient.users(userID).mailFolders("inbox").messages().buildRequest()
                    .filter("receivedDateTime ge 1900-01-01T00:00:00Z and isRead eq false")
                    .orderBy("receivedDateTime asc").top(getEmailCountToFetch()).expand("attachments").get().getCurrentPage();
            for (Message message : messages) {
                AttachmentCollectionPage attachments = message.attachments;
                // Attachment-less mails still use up the top count: with a count of 5 and two such
                // mails, at most 3 DTOs come back.
                if (attachments == null || attachments.getCurrentPage().isEmpty()) {
                    logger.info("No attachment found");
                    updateReadStatus(message.id);
                    continue;
                }
                // This time in epoch milliseconds names the saved file and becomes the DTO's
                // received time.
                long emailReceivedTime = message.receivedDateTime.toInstant().toEpochMilli();
                String attachmentName = "";
                String filePath = "";
                for (Attachment attachment : attachments.getCurrentPage()) {
                    // A null file means this attachment is not to be saved, and the loop tries the
                    // next one.
                    File file = getFileToSaveAttachment(attachment.name, emailReceivedTime);
                    // Only FileAttachment carries contentBytes, so other attachment kinds are
                    // passed over even when their names are accepted.
                    if (file != null && attachment instanceof FileAttachment) {
                        FileUtils.writeByteArrayToFile(file, ((FileAttachment) attachment).contentBytes);
                        // getName drops any path part of the attachment's name.
                        attachmentName = FilenameUtils.getName(attachment.name);
                        filePath = file.getAbsolutePath();
                        break;
                    }
                }
                // When no attachment was saved, the name and path stay "" and the mail is still
                // returned. A missing sender or body becomes null.
                mailReadResponse.getEmailList().add(getEmailDtoCustom(message.id, message.subject,
                        message.from != null ? message.from.emailAddress.address : null,
                        message.body != null ? message.body.content : null, emailReceivedTime, attachmentName, filePath));
            }
        } catch (Exception e) {
            // DTOs added before the failure stay in the list next to the 500.
            logger.error("Exception: ", e);
            mailReadResponse.setStatus(500);
            mailReadResponse.setMessage(e.getMessage());
        }
        return mailReadResponse;
    }

    @Override
    public void updateReadStatus(Object messageID) {
        try {
            Message message = new Message();
            message.isRead = true;
            // The patch sends only isRead. A messageID that is not a String fails the cast, and
            // that failure is only logged.
            graphClient.users(userID).messages((String) messageID).buildRequest().patch(message);
        } catch (Exception exception) {
            logger.error("Exception updating mail status:", exception);
        }
    }

    /**
     * Builds one Recipient per address with no display name; an empty input gives an empty list.
     */
    private static List<Recipient> getRecipients(List<String> emails) {
        List<Recipient> recipients = new ArrayList<>();
        for (String email : emails) {
            Recipient recipient = new Recipient();
            recipient.emailAddress = new EmailAddress();
            recipient.emailAddress.address = email;
            recipients.add(recipient);
        }
        return recipients;
    }

    @Override
    public MailSendResponse sendMail(SystemAlertHistoryDTO alertHistoryDTO) {
        logger.debug("Sending email to " + alertHistoryDTO.getMailToList());
        try {
            Message message = new Message();
            message.subject = alertHistoryDTO.getMailSubject();
            message.body = new ItemBody();
            message.body.contentType = BodyType.HTML;
            message.body.content = alertHistoryDTO.getMailContent();
            message.toRecipients = getRecipients(getValidEmails(alertHistoryDTO.getMailToList()));
            // If no address survives getValidEmails, as with "nobody, @x" in the tests, nothing is
            // sent.
            if (message.toRecipients.isEmpty()) {
                logger.error("to email is not found. to email value: {}", alertHistoryDTO.getMailToList());
                return new MailSendResponse(404, "To Recipients is not found.");
            }
            // BCC addresses are added only after the To check, so BCC alone never makes a mail
            // sendable.
            message.bccRecipients = getRecipients(getCommonBccEmails(alertHistoryDTO));
            // A null file means the mail goes out without an attachment.
            File file = getAttachmentFile(alertHistoryDTO);
            if (file != null) {
                FileAttachment attachment = new FileAttachment();
                // The OData type tells Graph which derived attachment type the serialized entry
                // is.
                attachment.oDataType = "#microsoft.graph.fileAttachment";
                attachment.name = file.getName();
                attachment.contentBytes = FileUtils.readFileToByteArray(file);
                List<Attachment> attachments = new ArrayList<>();
                attachments.add(attachment);
                // The message's attachments field is a page type, so the list is wrapped in a page
                // with no next-page link.
                message.attachments = new AttachmentCollectionPage(attachments, null);
            }
            // saveToSentItems keeps a copy in the sending mailbox's Sent Items.
            graphClient.users(userID).sendMail(UserSendMailParameterSet.newBuilder()
                    .withMessage(message).withSaveToSentItems(true).build()).buildRequest().post();
        } catch (Exception e) {
            logger.error("Exception, ", e);
            // Every failure after the recipient check answers 409, including a null client or an
            // unreadable file.
            return new MailSendResponse(409, "Error occurred to connect mail server:" + e.getMessage());
        }
        return new MailSendResponse(200, "Mail sent successfully.");
    }
}
