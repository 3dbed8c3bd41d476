/*
 * Plain Lombok bean of fifteen settings fields (strings, ints and longs) with generated getters
 * and setters; nothing in it checks or derives a value.
 */
package intec;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IntecSettingsDTO {
    private String accessEmail;
    private String accessEmailPass;
    private String notificationEmail;
    private String allowedEmail;
    private String separator;
    private String summaryFileType;
    private String detailFileType;
    private long lastMailReadTime;
    private String voiceKeyword;
    private String smsKeyword;
    private int voiceInvoiceNumberPos;
    private int smsInvoiceNumberPos;
    private int voiceOracleIDPos;
    private int smsOracleIDPos;
    private long lastModificationTime;
}
