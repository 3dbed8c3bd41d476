package zalvaria;

import java.io.File;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systemalert.SystemAlertHistoryDTO;

/**
 * Base for the mail back ends. The factory returns its subclasses, which override the fetch,
 * mark-read and send methods below.
 */
@Getter
@Setter
public class EmailProcessor {

    protected static Logger logger = LoggerFactory.getLogger(EmailProcessor.class);
    /**
     * 5 * 3600000 ms = 18000000 ms, so access-denied mails repeat at most every five hours.
     */
    public static long REPEAT_EMAIL_GAP_FOR_ACCESS_ERROR = 5 * (60 * 60 * 1000L);     //Repeating Email Gap for Access Denied
    public static final String MAIL_SENDER_SEPARATOR = "[,;]";

    protected String dirToSaveAttachment;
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
     * Replaces the Lombok setter. mkdir creates only the last folder, so a missing parent makes it
     * fail; that is only logged and the path is stored anyway.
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
    public MailReadResponse getUnreadTopCountMails(){
        return null;
    }
    public void updateReadStatus(Object messageID){ }
    public MailSendResponse sendMail(SystemAlertHistoryDTO systemAlertHistoryDTO) {
        return new MailSendResponse(404, "Mail is not sent.");
    }

    /**
     * A null subject or sender becomes an empty string. The empty error builder lets later steps
     * append to it.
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
}
