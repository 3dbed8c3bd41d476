/*
 * Checks that EmailProcessorFactory picks a mail back end from the system property
 * mailProcessingType and fills it from the settings tables, and that the settings DAOs read their
 * tables and answer with null or an error code when rows or tables are missing. Before each test
 * the tables are restored from schema.sql, so a row deleted or a table dropped in one test never
 * reaches the next. After each test the property is cleared so it cannot leak into other tests.
 * The expected addresses, ports and tenant are the rows that schema.sql inserts.
 */
package zalvaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalvaria.MailTestSupport.execute;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import intec.IntecSettingsDTO;
import util.DAOResult;
import zalvaria.intec.IntecSettingsDAO;
import zalvaria.microsoftews.MicrosoftEWSProcessor;
import zalvaria.microsoftgraph.MicrosoftGraphProcessor;
import zalvaria.pop3smtp.MailServerInformationDAO;
import zalvaria.pop3smtp.MailServerInformationDTO;
import zalvaria.pop3smtp.POP3SMTPProcessor;

/**
 * Jobs J1, J6 and J7: the factory and the settings tables.
 */
public class SettingsTest {

    @BeforeEach
    void load() throws Exception {
        MailTestSupport.loadSchema();
    }

    @AfterEach
    void clear() {
        System.clearProperty("mailProcessingType");
    }

    @Test
    void factoryBuildsTheBackEndThatMailProcessingTypeNames() {
        // Type 1 selects EWS and type 2 selects Graph; each processor takes its address,
        // attachment folder and extension list from the settings of the module it is built for.
        System.setProperty("mailProcessingType", "1");
        EmailProcessor ews = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.BUYER_RATE_PROCESSING);
        assertInstanceOf(MicrosoftEWSProcessor.class, ews);
        assertEquals("buyer.rate@local.test", ews.getUsername());
        // Only the last element of the attachment folder is checked, not the whole path.
        assertTrue(ews.getDirToSaveAttachment().endsWith("buyerVoiceRateFiles"));
        assertEquals(List.of("xls", "xlsx"), ews.getAllowedExtensions());

        System.setProperty("mailProcessingType", "2");
        EmailProcessor graph = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.INVOICE_PROCESSING);
        assertInstanceOf(MicrosoftGraphProcessor.class, graph);
        assertEquals("local-tenant", graph.getGraphTenantId());
        assertEquals(List.of("pdf"), graph.getAllowedExtensions());

        // A value that is not a number does not fail: the factory falls back to the POP3/SMTP
        // processor.
        System.setProperty("mailProcessingType", "not a number");
        EmailProcessor pop3 = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.SUPPLIER_RATE_PROCESSING);
        assertInstanceOf(POP3SMTPProcessor.class, pop3);
        assertEquals("supplier.rate@local.test", pop3.getEmail());

        System.setProperty("mailProcessingType", "4");
        // An unknown type number is refused with IllegalArgumentException, unlike the non-numeric
        // value above, which falls back.
        assertThrows(IllegalArgumentException.class, () -> EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.MAIL_SEND));
    }

    @Test
    void pop3RateModulesNeedRatePlanSettings() throws Exception {
        System.setProperty("mailProcessingType", "3");
        // With type 3 the buyer rate module depends on vbEmailRatePlanSettings; once that table is
        // emptied, the factory returns null instead of throwing.
        execute("DELETE FROM vbEmailRatePlanSettings");
        assertNull(EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.BUYER_RATE_PROCESSING));
    }

    @Test
    void intecSettingsAreReadAndLastMailReadTimeIsRecorded() throws Exception {
        IntecSettingsDTO settings = IntecSettingsDAO.getIntecSettings();
        assertEquals("invoice@local.test", settings.getAccessEmail());
        assertEquals("secret", settings.getAccessEmailPass());

        // Code 0 with isSuccess means the update worked. The update also stamps vbSequencer for
        // intecSettings: execute returns the first column of the first row, or -1 when no row
        // exists, so a result above 0 shows a positive modification time.
        DAOResult result = IntecSettingsDAO.updateLastMailReadTime(1234L);
        assertEquals(0, result.getCode());
        assertTrue(result.isSuccess());
        assertEquals(1234L, IntecSettingsDAO.getIntecSettings().getLastMailReadTime());
        assertTrue(execute("SELECT table_LastModificationTime FROM vbSequencer WHERE table_name = 'intecSettings'") > 0);

        // With the table gone, reading gives null and updating gives code 2 rather than an
        // exception.
        execute("DROP TABLE intecSettings");
        assertNull(IntecSettingsDAO.getIntecSettings());
        assertEquals(2, IntecSettingsDAO.updateLastMailReadTime(1L).getCode());
    }

    @Test
    void mailServerInformationIsReadFromTheFirstRow() throws Exception {
        MailServerInformationDTO info = new MailServerInformationDAO().getEmailServerInfo();
        assertEquals("127.0.0.1", info.getMailServer());
        // The outgoing port comes back as a string, while the incoming port is an int.
        assertEquals("3025", info.getMailServerPort());
        assertEquals(3110, info.getMailServerIncomingPort());
        assertTrue(info.isAuthFromServerChk());
        assertEquals("buyer.rate@local.test", info.getBuyerAuthEmailAddress());

        // With no rows left, getEmailServerInfo returns null.
        execute("DELETE FROM vbMailServerInformation");
        assertNull(new MailServerInformationDAO().getEmailServerInfo());
    }
}
