/*
 * Holds one row of mail server settings as filled by MailServerInformationDAO. Lombok generates a
 * getter and a setter for every field.
 */
package zalvaria.pop3smtp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailServerInformationDTO {

    private String mailServer;
    private String fromAddress;
    /**
     * Kept as a String, unlike mailServerIncomingPort, because the DAO reads this column with
     * getString.
     */
    private String mailServerPort;
    private boolean authFromServerChk;
    private String authEmailAddress;
    private String authEmailPass;
    private boolean tlsRequired;
    private int mailServerIncomingPort;
    
    private String buyerAuthEmailAddress;
    private String buyerAuthEmailPass;
    private String supplierAuthEmailAddress;
    private String supplierAuthEmailPass;
    
    private String alertEmailAddress;
    private String alertEmailPass;
    private String rateEmailAddress;
    private String rateEmailPass;
    private String invoiceEmailAddress;
    private String invoiceEmailPass;
}
