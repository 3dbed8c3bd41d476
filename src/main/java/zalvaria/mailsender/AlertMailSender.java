/*
 * Queues pending system-alert mails and sends them from one background thread. sendAlertByMail
 * checks that an alert is pending and has recipients, a subject and a body. Incomplete alerts are
 * marked failed through EmailProcessorUtils.updateMailStatus, and complete ones go onto the
 * singleton's queue. The singleton is built on the first getInstance call, creates two processors
 * from EmailProcessorFactory and starts itself. run takes each alert in turn, sends it with the
 * rate processor or the general one, and stores whether the send returned status 200.
 */
package zalvaria.mailsender;

import zalvaria.EmailProcessor;
import zalvaria.EmailProcessorFactory;
import zalvaria.EmailProcessorUtils;
import zalvaria.MailSendResponse;

import java.util.concurrent.LinkedBlockingQueue;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systemalert.SystemAlertHistoryDTO;
import systemalert.enums.AlertMailType;

public class AlertMailSender extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(AlertMailSender.class);
    /**
     * Set true only when run starts; the loop ends once it becomes false, and exceptions raised
     * after that are not logged.
     */
    protected boolean running;

    private static AlertMailSender alertMailSender = null;
    /**
     * These are static but assigned in the constructor, so they stay null until the first
     * getInstance call.
     */
    private static EmailProcessor emailProcessor = null;
    private static EmailProcessor rateEmailProcessor = null;
    @Getter
    private LinkedBlockingQueue<SystemAlertHistoryDTO> alertQueue = new LinkedBlockingQueue<>();

    protected AlertMailSender() {
        emailProcessor = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.MAIL_SEND);
        rateEmailProcessor = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.RATE_MAIL_SEND);
        // The thread starts before the instance is stored in alertMailSender, but run reads only
        // the queue and the processors, and both are already set at this point.
        start();
    }

    /**
     * Both methods lock the class, so createInstance's repeated null check runs under the same
     * lock, and only one sender and one thread are ever created.
     */
    public static synchronized AlertMailSender getInstance() {
        if (alertMailSender == null) {
            createInstance();
        }
        return alertMailSender;
    }

    private static synchronized void createInstance() {
        if (alertMailSender == null) {
            alertMailSender = new AlertMailSender();
        }
    }

    public static void sendAlertByMail(SystemAlertHistoryDTO alertHistoryDTO) {
        // An alert that is not pending is only logged, and its stored status is left unchanged.
        if (alertHistoryDTO.getMailStatus() == SystemAlertHistoryDTO.STATUS_PENDING) {
            logger.info("Email Send status is pending");
            try {
                if (StringUtils.isEmpty(alertHistoryDTO.getMailToList())) {
                    logger.warn("Skipping as Mail recipient list is empty");
                    // Marking the alert failed keeps it from staying pending; the subject and body
                    // checks below do the same.
                    EmailProcessorUtils.updateMailStatus(false, alertHistoryDTO.getID());
                } else if (StringUtils.isEmpty(alertHistoryDTO.getMailSubject())) {
                    logger.warn("Skipping as Mail Subject is empty");
                    EmailProcessorUtils.updateMailStatus(false, alertHistoryDTO.getID());
                } else if (StringUtils.isEmpty(alertHistoryDTO.getMailContent())) {
                    logger.warn("Skipping as Mail body is empty");
                    EmailProcessorUtils.updateMailStatus(false, alertHistoryDTO.getID());
                } else {
                    logger.info("Trying to add new alert into queue. ID:{} , Type: {}", alertHistoryDTO.getID(),
                            alertHistoryDTO.getMailType());
                    // offer on an unbounded LinkedBlockingQueue does not reject items, so a valid
                    // alert is queued here. The first call also creates and starts the sender.
                    AlertMailSender.getInstance().getAlertQueue().offer(alertHistoryDTO);
                }
            } catch (Exception e) {
                // Failures from updateMailStatus or getInstance are only logged, and the alert
                // keeps whatever status it had.
                logger.error("Exception, ", e);
            }
        } else {
            logger.info("Skip Sending Email alert as status is not pending");
        }
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            try {
                // take blocks until an alert arrives; an interrupt lands in the catch below, and
                // the loop goes on while running is true.
                SystemAlertHistoryDTO alertHistoryDTO = alertQueue.take();
                logger.info("Trying to send Mail. ID:{} , Type: {}", alertHistoryDTO.getID(), alertHistoryDTO.getMailType());

                MailSendResponse mailSendResponse;

                // Only GLOBAL_RATE_ALERT mail goes through the rate processor; every other type
                // uses the general one.
                if (alertHistoryDTO.getMailType() != AlertMailType.GLOBAL_RATE_ALERT.value) {
                    mailSendResponse = emailProcessor.sendMail(alertHistoryDTO);
                } else {
                    mailSendResponse = rateEmailProcessor.sendMail(alertHistoryDTO);
                }

                if (mailSendResponse.getStatus() != 200) {
                    // A non-200 response always triggers the access-error notice through the
                    // general processor, even when the rate processor did the failed send.
                    EmailProcessorUtils.sendNotificationForEmailMailAccessError(emailProcessor, mailSendResponse.getMessage());
                }
                // Only 200 counts as sent; for example, 404 (no valid recipient) or 409 (send
                // error) from the EWS processor is stored as false.
                boolean alertSendStatus = mailSendResponse.getStatus() == 200;
                EmailProcessorUtils.updateMailStatus(alertSendStatus, alertHistoryDTO.getID());
            } catch (Exception e) {
                if (running) {
                    logger.error("Sending mail failed ", e);
                }
            }
        }
    }
}
