/*
 * Builds the mail processor for one module from configuration. mailProcessingType picks the
 * backend (Exchange web services, Microsoft Graph or POP3/SMTP), and the module picks the
 * credentials, the save subfolder, the allowed extensions and the purpose label. Exchange and
 * Graph credentials are read as Base64 text and decoded here. POP3/SMTP credentials come from the
 * Intec settings or the mail server information DAO. An unsupported backend number throws
 * IllegalArgumentException. The POP3/SMTP path can return null, for an unknown module or missing
 * rate plan settings, so callers must handle null.
 */
package zalvaria;

import config.EmailRatePlanSettingsDTO;

import zalvaria.intec.IntecSettingsDAO;
import zalvaria.microsoftews.MicrosoftEWSProcessor;
import zalvaria.microsoftgraph.MicrosoftGraphProcessor;
import zalvaria.pop3smtp.MailServerInformationDAO;
import zalvaria.pop3smtp.MailServerInformationDTO;
import zalvaria.pop3smtp.POP3SMTPProcessor;

import intec.IntecSettingsDTO;

import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.ConfigurationProperties;

public class EmailProcessorFactory {
    private static final Logger logger = LoggerFactory.getLogger(EmailProcessorFactory.class);
    // Define constants for available processing types
    public static int EWS = 1;
    public static int GRAPH = 2;
    public static int POP3SMTP = 3;

    /**
     * Module identifiers passed to createEmailProcessor. The send modules (4 and 5) fetch nothing,
     * so they skip the fetch count and get no extension list.
     */
    public static int INVOICE_PROCESSING = 1;
    public static int BUYER_RATE_PROCESSING = 2;
    public static int SUPPLIER_RATE_PROCESSING = 3;
    public static int MAIL_SEND = 4;
    public static int RATE_MAIL_SEND = 5;

    // Method to create the appropriate email processor based on the process type
    public static EmailProcessor createEmailProcessor(int module) {
        ConfigurationProperties configProperties = ConfigurationProperties.getInstance();
        // POP3SMTP is kept when the setting is missing or not a number. A number other than 1, 2
        // or 3 then throws below.
        int processType = POP3SMTP;
        try {
            processType = Integer.parseInt(ConfigurationProperties.getInstance().getValue("mailProcessingType"));
        } catch (Exception exception) {
            logger.error("mailProcessingType config not found. So using default POP3SMTP processing");
        }
        if(!(processType==EWS || processType==GRAPH || processType==POP3SMTP)) {
            logger.info("Invalid zalvaRiaType: {}", processType);
            throw new IllegalArgumentException("Invalid process type: " + processType);
        }

        // Stays 10 for send modules and when the configured count can't be parsed.
        int emailCountToFetch = 10;
        try {
            if (!(module == MAIL_SEND || module == RATE_MAIL_SEND)) {
                emailCountToFetch = Integer.parseInt(ConfigurationProperties.getInstance().getValue("mail.exchange.emailCountToFetch"));
            }
        } catch (Exception e) {
            logger.error("Exception: ", e);
        }
        // Rate modules append their own subfolder to this base path.
        String filePath = ConfigurationProperties.getInstance().getValue("commonFilePath");

        // The case labels are the literal values of EWS, GRAPH and POP3SMTP, so the two must
        // change together.
        switch (processType) {
            case 1:
                return getMicrosoftEWSProcessor(module, configProperties, emailCountToFetch, filePath);

            case 2:
                return getMicrosoftGraphProcessor(module, configProperties, emailCountToFetch, filePath);

            case 3:
                return getPOP3SMTPProcessor(module, emailCountToFetch, filePath);

            default:
                throw new IllegalArgumentException("Invalid process type: " + processType);
        }
    }

    private static MicrosoftEWSProcessor getMicrosoftEWSProcessor(int module, ConfigurationProperties configProperties, int emailCountToFetch, String filePath) {
        // The URL is used as read, while the domain is Base64-decoded below along with the
        // credentials.
        String url = configProperties.getValue("mail.exchange.url");
        String domain = configProperties.getValue("mail.exchange.domain");

        String username = "";
        String password = "";
        String email = "";
        String purposeOfUse = "";
        // Send modules leave this null. A module matching no branch keeps the empty strings and
        // null below.
        List<String> allowedExtensions = null;
        if (module == INVOICE_PROCESSING) {
            username = configProperties.getValue("intec.username");
            password = configProperties.getValue("intec.password");
            email = configProperties.getValue("intec.email");
            purposeOfUse = "Invoice Processing";
            allowedExtensions = Collections.singletonList("pdf");
        } else if (module == BUYER_RATE_PROCESSING) {
            username = configProperties.getValue("buyer.rate.username");
            password = configProperties.getValue("buyer.rate.password");
            email = configProperties.getValue("buyer.rate.email");
            // For example, a base of "/data" gives "/data/buyerVoiceRateFiles" with a "/"
            // separator.
            filePath = filePath + File.separator + "buyerVoiceRateFiles";
            purposeOfUse = "Buyer Rate Processing";
            allowedExtensions = Arrays.asList("xls", "xlsx");
        } else if (module == SUPPLIER_RATE_PROCESSING) {
            username = configProperties.getValue("supplier.rate.username");
            password = configProperties.getValue("supplier.rate.password");
            email = configProperties.getValue("supplier.rate.email");
            filePath = filePath + File.separator + "supplierVoiceRateFiles";
            purposeOfUse = "Supplier Rate Processing";
            allowedExtensions = Arrays.asList("xls", "xlsx");
        } else if (module == MAIL_SEND) {
            username = configProperties.getValue("mail.exchange.username");
            password = configProperties.getValue("mail.exchange.password");
            email = configProperties.getValue("mail.exchange.email");
            purposeOfUse = "Mail Sending";
        } else if (module == RATE_MAIL_SEND) {
            username = configProperties.getValue("rate.mail.exchange.username");
            password = configProperties.getValue("rate.mail.exchange.password");
            email = configProperties.getValue("rate.mail.exchange.email");
            purposeOfUse = "Rate Mail Sending";
        }
        // Values are decoded in order. If one fails, that value and the ones after it stay as read
        // from configuration, and the processor is still built.
        try {
            domain = decodeString(domain);
            username = decodeString(username);
            password = decodeString(password);
            email = decodeString(email);
        } catch (Exception exception) {
            logger.error("Exception: ", exception);
        }
        return new MicrosoftEWSProcessor(url, username, password, domain, email, emailCountToFetch, filePath, allowedExtensions, purposeOfUse);
    }

    private static MicrosoftGraphProcessor getMicrosoftGraphProcessor(int module, ConfigurationProperties configProperties, int emailCountToFetch, String filePath) {
        String tenantId = "";
        String clientId = "";
        String clientSecret = "";
        String userID = "";
        String purposeOfUse = "";
        // Same per-module choice as the Exchange method, but with Office 365 tenant, client,
        // secret and user keys. Send modules get no extension list.
        List<String> allowedExtensions = null;
        if (module == INVOICE_PROCESSING) {
            tenantId = configProperties.getValue("intec.office365.tenantId");
            clientId = configProperties.getValue("intec.office365.clientId");
            clientSecret = configProperties.getValue("intec.office365.clientSecret");
            userID = configProperties.getValue("intec.office365.userID");
            purposeOfUse = "Invoice Processing";
            allowedExtensions = Collections.singletonList("pdf");
        } else if (module == BUYER_RATE_PROCESSING) {
            tenantId = configProperties.getValue("buyer.rate.office365.tenantId");
            clientId = configProperties.getValue("buyer.rate.office365.clientId");
            clientSecret = configProperties.getValue("buyer.rate.office365.clientSecret");
            userID = configProperties.getValue("buyer.rate.office365.userID");
            filePath = filePath + File.separator + "buyerVoiceRateFiles";
            purposeOfUse = "Buyer Rate Processing";
            allowedExtensions = Arrays.asList("xls", "xlsx");
        } else if (module == SUPPLIER_RATE_PROCESSING) {
            tenantId = configProperties.getValue("supplier.rate.office365.tenantId");
            clientId = configProperties.getValue("supplier.rate.office365.clientId");
            clientSecret = configProperties.getValue("supplier.rate.office365.clientSecret");
            userID = configProperties.getValue("supplier.rate.office365.userID");
            filePath = filePath + File.separator + "supplierVoiceRateFiles";
            purposeOfUse = "Supplier Rate Processing";
            allowedExtensions = Arrays.asList("xls", "xlsx");
        } else if (module == MAIL_SEND) {
            tenantId = configProperties.getValue("office365.tenantId");
            clientId = configProperties.getValue("office365.clientId");
            clientSecret = configProperties.getValue("office365.clientSecret");
            userID = configProperties.getValue("office365.userID");
            purposeOfUse = "Mail Sending";
        } else if (module == RATE_MAIL_SEND) {
            tenantId = configProperties.getValue("rate.sender.office365.tenantId");
            clientId = configProperties.getValue("rate.sender.office365.clientId");
            clientSecret = configProperties.getValue("rate.sender.office365.clientSecret");
            userID = configProperties.getValue("rate.sender.office365.userID");
            purposeOfUse = "Rate Mail Sending";
        }
        // Same ordered decoding: a failure leaves the remaining values undecoded and is only
        // logged.
        try {
            tenantId = decodeString(tenantId);
            clientId = decodeString(clientId);
            clientSecret = decodeString(clientSecret);
            userID = decodeString(userID);
        } catch (Exception exception) {
            logger.error("Exception: ", exception);
        }
        return new MicrosoftGraphProcessor(tenantId, clientId, clientSecret, userID, emailCountToFetch, filePath, allowedExtensions, purposeOfUse);
    }
    private static POP3SMTPProcessor getPOP3SMTPProcessor(int module, int emailCountToFetch, String filePath) {
        if (module == INVOICE_PROCESSING) {
            String purposeOfUse = "Invoice Processing";
            List<String> allowedExtensions = Collections.singletonList("pdf");
            // Invoice credentials come from the Intec settings, not from configuration, and are
            // passed on without Base64 decoding.
            IntecSettingsDTO intecSettingsDTO = IntecSettingsDAO.getIntecSettings();
            return new POP3SMTPProcessor(emailCountToFetch, filePath, allowedExtensions, purposeOfUse, intecSettingsDTO.getAccessEmail(), intecSettingsDTO.getAccessEmailPass());
        } else if (module == BUYER_RATE_PROCESSING) {
            filePath = filePath + File.separator + "buyerVoiceRateFiles";
            String purposeOfUse = "Buyer Rate Processing";
            List<String> allowedExtensions = Arrays.asList("xls", "xlsx");
            EmailRatePlanSettingsDTO emailRatePlanSettingsDTO = EmailProcessorUtils.getEmailRatePlanSettings();
            // The rate plan settings are only checked for presence. The login comes from the mail
            // server information, buyer or supplier fields by module.
            if (emailRatePlanSettingsDTO == null) {
                logger.error("Email Rate Plan Settings not found");
                return null;
            }
            MailServerInformationDTO mailServerDTO = new MailServerInformationDAO().getEmailServerInfo();

            return new POP3SMTPProcessor(emailCountToFetch, filePath, allowedExtensions, purposeOfUse, mailServerDTO.getBuyerAuthEmailAddress(), mailServerDTO.getBuyerAuthEmailPass());
        } else if (module == SUPPLIER_RATE_PROCESSING) {
            filePath = filePath + File.separator + "supplierVoiceRateFiles";
            String purposeOfUse = "Supplier Rate Processing";
            List<String> allowedExtensions = Arrays.asList("xls", "xlsx");
            EmailRatePlanSettingsDTO emailRatePlanSettingsDTO = EmailProcessorUtils.getEmailRatePlanSettings();
            if (emailRatePlanSettingsDTO == null) {
                logger.error("Email Rate Plan Settings not found");
                return null;
            }
            MailServerInformationDTO mailServerDTO = new MailServerInformationDAO().getEmailServerInfo();
            return new POP3SMTPProcessor(emailCountToFetch, filePath, allowedExtensions, purposeOfUse, mailServerDTO.getSupplierAuthEmailAddress(), mailServerDTO.getSupplierAuthEmailPass());
        } else if (module == MAIL_SEND || module == RATE_MAIL_SEND) {
            String purposeOfUse = "Mail Sending";
            return new POP3SMTPProcessor(purposeOfUse);
        } else {
            // An unknown module gives null here, where the other two backends would build a
            // processor with empty credentials.
            return null;
        }
    }

    private static String decodeString(String encodedString) {
        // Uses the standard Base64 alphabet, which throws IllegalArgumentException on invalid
        // input. The bytes become text in the platform default charset.
        byte[] decodedBytes = Base64.getDecoder().decode(encodedString);
        return new String(decodedBytes);
    }
}
