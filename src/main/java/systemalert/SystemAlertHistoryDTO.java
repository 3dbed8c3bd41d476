package systemalert;

import lombok.Getter;
import lombok.Setter;

/**
 * One alert mail of vbSystemAlertHistory. mailAttachments is the attachment's file path;
 * mailAttachmentBlob, when set, holds its bytes, written to that path before sending.
 */
@Getter
@Setter
public class SystemAlertHistoryDTO {
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_FAILED = 2;

    private long ID;
    private int mailStatus = STATUS_PENDING;
    private String mailToList;
    private String mailSubject;
    private String mailContent;
    private int mailType;
    private long alertAccountID = -1L;
    private String mailAttachments;
    private byte[] mailAttachmentBlob;
}
