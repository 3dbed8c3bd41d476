-- Tables that the mail layer reads and writes, with only the columns that it uses, and one row of
-- settings each for this machine's local servers (GreenMail on 127.0.0.1, SMTP 3025, POP3 3110).

CREATE TABLE intecSettings (
    isAccessEmail VARCHAR(255),
    isAccessEmailPass VARCHAR(255),
    isNotificationEmail VARCHAR(255),
    isAllowedEmail VARCHAR(1024),
    isSeparator VARCHAR(16),
    isSummaryFileType VARCHAR(32),
    isDetailFileType VARCHAR(32),
    isLastMailReadTime BIGINT,
    isVoiceKeyword VARCHAR(255),
    isSMSKeyword VARCHAR(255),
    isVoiceInvoiceNumberPos INT,
    isSMSInvoiceNumberPos INT,
    isVoiceOracleIDPos INT,
    isSMSOracleIDPos INT,
    isLastModificationTime BIGINT
);

CREATE TABLE vbMailServerInformation (
    msMailServer VARCHAR(255),
    msFrom VARCHAR(255),
    msMailSeverPort VARCHAR(16),
    msNeedAuthFromMailServer TINYINT(1),
    msAuthEmailAddress VARCHAR(255),
    msAuthEmailPassword VARCHAR(255),
    msTlsRequired TINYINT(1),
    msMailServerIncomingPort INT,
    msBuyerAuthEmailAddress VARCHAR(255),
    msBuyerAuthEmailPassword VARCHAR(255),
    msSupplierAuthEmailAddress VARCHAR(255),
    msSupplierAuthEmailPassword VARCHAR(255),
    msAlertEmailAddress VARCHAR(255),
    msAlertEmailPass VARCHAR(255),
    msRateEmailAddress VARCHAR(255),
    msRateEmailPass VARCHAR(255),
    msInvoiceEmailAddress VARCHAR(255),
    msInvoiceEmailPass VARCHAR(255)
);

CREATE TABLE vbEmailRatePlanSettings (
    erpsID INT AUTO_INCREMENT PRIMARY KEY
);

CREATE TABLE vbSystemAlertHistory (
    sahID BIGINT AUTO_INCREMENT PRIMARY KEY,
    sahMailStatus INT NOT NULL DEFAULT 0
);

CREATE TABLE vbSequencer (
    table_name VARCHAR(64) PRIMARY KEY,
    table_LastModificationTime BIGINT
);

INSERT INTO intecSettings (isAccessEmail, isAccessEmailPass, isLastMailReadTime)
VALUES ('invoice@local.test', 'secret', 0);

INSERT INTO vbMailServerInformation (msMailServer, msFrom, msMailSeverPort, msNeedAuthFromMailServer,
    msAuthEmailAddress, msAuthEmailPassword, msTlsRequired, msMailServerIncomingPort,
    msBuyerAuthEmailAddress, msBuyerAuthEmailPassword, msSupplierAuthEmailAddress, msSupplierAuthEmailPassword)
VALUES ('127.0.0.1', 'alerts@local.test', '3025', 1, 'alerts@local.test', 'secret', 0, 3110,
    'buyer.rate@local.test', 'secret', 'supplier.rate@local.test', 'secret');

INSERT INTO vbEmailRatePlanSettings () VALUES ();

INSERT INTO vbSequencer (table_name, table_LastModificationTime) VALUES ('intecSettings', 0);
