/*
 * Holds what one mail backend needs: credentials, endpoint, tenant and client IDs, how many mails
 * to fetch, allowed attachment extensions and the save directory, all with Lombok getters and
 * setters. Its own fetch, mark-read and send methods do nothing, return null or report a 404
 * failure. The protected helpers do the shared work: they build an EmailCustomDTO from a fetched
 * message, split and validate address lists, add configured BCC addresses, find an alert's
 * attachment on disk and name the file a fetched attachment is saved to. getFileToSaveAttachment
 * uses the save directory and extension list, so both must be set before it is called.
 */
package zalvaria;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.commons.io.FilenameUtils;

import systemalert.SystemAlertHistoryDTO;

import util.ConfigurationProperties;

@Getter
@Setter
public class EmailProcessor {

    protected static Logger logger = LoggerFactory.getLogger(EmailProcessor.class);
    /**
     * Five hours in milliseconds: 5 × 3,600,000 = 18,000,000.
     */
    public static long REPEAT_EMAIL_GAP_FOR_ACCESS_ERROR = 5 * (60 * 60 * 1000L);     //Repeating Email Gap for Access Denied
    public static final String MAIL_SENDER_SEPARATOR = "[,;]";

    protected String dirToSaveAttachment;
    /**
     * Milliseconds timestamp, 0 until something sets it.
     */
    protected long lastAccessErrorEmailSendingTime = 0;
    protected int emailCountToFetch;
    protected List<String> allowedExtensions;
    protected String purposeOfUse;
    protected int processType;
    protected String url;
    protected String username;
    protected String password;
    protected String domain;
    protected String email;
    protected String graphTenantId;
    protected String graphClientId;

    /**
     * Declaring this setter stops Lombok from generating one. mkdir creates only the last
     * directory level, so a missing parent makes it fail. The failure is only logged and the path
     * is stored anyway.
     */
    public void setDirToSaveAttachment(String filePath){
        File dir = new File(filePath);
        if (!dir.exists()) {
            boolean mkdir = dir.mkdir();
            if(!mkdir) {
                logger.error("could not find file path and make directory to save attachment");
            }
        }
        this.dirToSaveAttachment = dir.getPath();
        logger.debug("directory to save attachment : {}", this.dirToSaveAttachment);
    }

    public EmailProcessor(){}
    /**
     * The base returns null, and the next two methods do nothing or return a 404 "not sent"
     * response.
     */
    public MailReadResponse getUnreadTopCountMails(){
        return null;
    }
    public void updateReadStatus(Object messageID){ }
    public MailSendResponse sendMail(SystemAlertHistoryDTO systemAlertHistoryDTO) {
        return new MailSendResponse(404, "Mail is not sent.");
    }

    /**
     * A null subject or sender becomes "", and other values are stored as given. The error message
     * starts as an empty StringBuilder so later steps can append to it.
     */
    protected EmailCustomDTO getEmailDtoCustom(Object messageID, String subject, String fromAddress, String body,
                                               long emailReceivedTime, String attachmentName, String filePath){
        EmailCustomDTO emailCustomDTO = new EmailCustomDTO();
        emailCustomDTO.setMessageID(messageID);
        emailCustomDTO.setSubject(subject!=null? subject.trim() : "");
        emailCustomDTO.setFromAddress(fromAddress!=null? fromAddress.trim() : "");
        emailCustomDTO.setEmailBody(body);
        emailCustomDTO.setDateTimeReceived(emailReceivedTime);
        emailCustomDTO.setFileName(attachmentName);
        emailCustomDTO.setFilePath(filePath);
        emailCustomDTO.setErrorMessage(new StringBuilder());
        return emailCustomDTO;
    }

    /**
     * The valid addresses of a list split on MAIL_SENDER_SEPARATOR, each trimmed.
     */
    protected List<String> getValidEmails(String emailList) {
        List<String> emails = new ArrayList<>();
        // emailList must not be null. A part is skipped when the validator reports it as
        // incorrect, and the log shows the untrimmed part.
        for (String email : emailList.split(MAIL_SENDER_SEPARATOR)) {
            if (EmailProcessorUtils.validateIfIncorrectEmail(email.trim())) {
                logger.debug("Skipping email: {} as its not a valid email", email);
                continue;
            }
            emails.add(email.trim());
        }
        return emails;
    }

    /**
     * The common BCC list, when it is configured and the alert has an account ID other than -1.
     */
    protected List<String> getCommonBccEmails(SystemAlertHistoryDTO alertHistoryDTO) {
        String clientMailBCCList = ConfigurationProperties.getInstance().getValue("client.mail.common.bcc.list");
        // The configured value must not be null. An alert account ID of -1 gets no common BCC even
        // when a list is configured.
        if (clientMailBCCList.isEmpty() || alertHistoryDTO.getAlertAccountID() == -1L) {
            return new ArrayList<>();
        }
        return getValidEmails(clientMailBCCList);
    }

    /**
     * The alert's attachment, written first from its bytes when it carries them; null when it has
     * none or the file is missing, so that the mail goes out without it.
     */
    protected File getAttachmentFile(SystemAlertHistoryDTO alertHistoryDTO) throws Exception {
        if (alertHistoryDTO.getMailAttachments() == null) {
            return null;
        }
        // This runs before the existence check, so a file it writes at that path is found by the
        // check.
        EmailProcessorUtils.saveFileFromBlobIfBlobDataPresent(alertHistoryDTO);
        File file = new File(alertHistoryDTO.getMailAttachments());
        if (!file.exists()) {
            logger.error("File not found to save attachment. Sending mail without attachment.");
            return null;
        }
        return file;
    }

    /**
     * Where a fetched attachment is saved: its name prefixed by the received time in seconds; null
     * when its extension, lowercased, is not an allowed one.
     */
    protected File getFileToSaveAttachment(String attachmentName, long emailReceivedTime) {
        // getName drops any directory part, so the file always lands directly in the save
        // directory. For example, "reports/Rates.XLSX" received at 90,500 ms gives extension
        // "xlsx" and the file "90_Rates.XLSX".
        String name = FilenameUtils.getName(attachmentName);
        String extension = FilenameUtils.getExtension(name).toLowerCase();
        if (!getAllowedExtensions().contains(extension)) {
            logger.info("attachment  extension {} not matching with allowed extensions {} ", extension, getAllowedExtensions());
            return null;
        }
        return new File(getDirToSaveAttachment() + File.separator + emailReceivedTime / 1000 + "_" + name);
    }
}
