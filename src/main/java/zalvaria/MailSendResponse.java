/*
 * Result of sending one mail: a status (200, 404 or 409 in the back ends here) and a message.
 */
package zalvaria;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailSendResponse {
    private int status;
    private String message;

    public MailSendResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
