package zalvaria;

import lombok.Getter;
import lombok.Setter;

/**
 * One fetched mail as the mail back ends hand it to their callers.
 */
@Getter
@Setter
public class EmailCustomDTO {
    private Object messageID;
    private String subject;
    private String fromAddress;
    private String emailBody;
    private long dateTimeReceived;
    private String fileName;
    private String filePath;
    private StringBuilder errorMessage;
}
