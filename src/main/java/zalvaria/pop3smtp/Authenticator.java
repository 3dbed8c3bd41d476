/*
 * Supplies one fixed JavaMail PasswordAuthentication whenever a mail session asks for credentials,
 * built once from the e-mail address and password given to the constructor.
 */
package zalvaria.pop3smtp;

import javax.mail.PasswordAuthentication;

public class Authenticator extends javax.mail.Authenticator {
	private final PasswordAuthentication authentication;

	String senderEmail;
	String senderEmailPassword;
	
	public Authenticator(String email, String emailPassword) {
		this.senderEmail = email;
		this.senderEmailPassword = emailPassword;
		authentication = new PasswordAuthentication(this.senderEmail, this.senderEmailPassword);
	}

	public PasswordAuthentication getPasswordAuthentication() {
		return authentication;
	}
}
