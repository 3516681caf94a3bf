-- The service desk's tables and seed rows, laid by the start when GlobalConfig is absent.
-- RecreateMissingIndex recreates every CREATE INDEX below that the database lacks.

CREATE EXTENSION IF NOT EXISTS pg_stat_statements;

CREATE TABLE GlobalConfig (
	CATEGORY VARCHAR(100) NOT NULL,
	PARAMETER VARCHAR(100) NOT NULL,
	PARAMVALUE VARCHAR(250),
	PRIMARY KEY (CATEGORY, PARAMETER)
);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('JobScheduler', 'MAX_JOB_RETRY_COUNT', '3');
-- Report settings (ReportUtil.getReportSettingVariables): page and chart sizes, field widths by
-- type, date format, null text, cell sizes of matrix reports, export types without a title and
-- whether column links are off.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
	('ReportSettings', 'chartHeight', '300'),
	('ReportSettings', 'chartWidth', '500'),
	('ReportSettings', 'groupPerPage', 'false'),
	('ReportSettings', 'date_format', 'MM-dd-yyyy HH:mm'),
	('ReportSettings', 'replace_null_as', 'NA'),
	('ReportSettings', 'stext_field_size', '130'),
	('ReportSettings', 'text_field_size', '190'),
	('ReportSettings', 'date_field_size', '100'),
	('ReportSettings', 'time_field_size', '100'),
	('ReportSettings', 'number_field_size', '60'),
	('ReportSettings', 'cell_width', '90'),
	('ReportSettings', 'cell_height', '20'),
	('ReportSettings', 'removeTitle', ''),
	('ReportSettings', 'disableLink', 'false');

CREATE TABLE JobScheduler (
	JOB_ID BIGSERIAL PRIMARY KEY,
	EXECUTOR_CLASS VARCHAR(250) NOT NULL,
	JOB_INPUT TEXT,
	STATUS VARCHAR(20) NOT NULL
);
CREATE INDEX JobScheduler_Status ON JobScheduler (STATUS);

-- Users: the sign-in stand-in names the acting user by LOGIN_NAME; USER_TYPE is requester,
-- technician or system; LANGUAGE, COUNTRY and TIMEZONE give the user's locale and zone.
CREATE TABLE AaaUser (
	USER_ID BIGINT PRIMARY KEY,
	FIRST_NAME VARCHAR(100) NOT NULL
);
CREATE TABLE SDUser (
	USERID BIGINT PRIMARY KEY REFERENCES AaaUser (USER_ID),
	LOGIN_NAME VARCHAR(100) NOT NULL UNIQUE,
	USER_TYPE VARCHAR(20) NOT NULL,
	LANGUAGE VARCHAR(10) NOT NULL,
	COUNTRY VARCHAR(10) NOT NULL,
	TIMEZONE VARCHAR(50) NOT NULL
);
CREATE TABLE SDUserRole (
	USERID BIGINT NOT NULL REFERENCES SDUser (USERID),
	ROLE_NAME VARCHAR(50) NOT NULL,
	PRIMARY KEY (USERID, ROLE_NAME)
);
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'Administrator'), (3, 'Tina Technician'), (4, 'Rita Requester');
INSERT INTO SDUser (USERID, LOGIN_NAME, USER_TYPE, LANGUAGE, COUNTRY, TIMEZONE) VALUES
	(1, 'system', 'system', 'en', 'US', 'UTC'),
	(2, 'administrator', 'technician', 'en', 'US', 'UTC'),
	(3, 'tina', 'technician', 'en', 'US', 'Europe/Berlin'),
	(4, 'rita', 'requester', 'en', 'US', 'UTC');
INSERT INTO SDUserRole (USERID, ROLE_NAME) VALUES (2, 'SDAdmin');

-- Report metadata: modules (MODULE_NAME is a resource key), their sub-modules with the table each
-- reads, the reportable columns, links that column values open (URL tokens $F{...} take the
-- value), and the summary subreports with the column (MAP2) that ties their rows to the main row.
CREATE TABLE Report_Modules (
	MODULE_ID BIGINT PRIMARY KEY,
	MODULE_NAME VARCHAR(100) NOT NULL,
	PARENT_ID BIGINT REFERENCES Report_Modules (MODULE_ID)
);
CREATE TABLE ReportSubModules (
	SUBMODULE_ID BIGINT PRIMARY KEY,
	MODULE_ID BIGINT NOT NULL REFERENCES Report_Modules (MODULE_ID),
	TABLE_NAME VARCHAR(100) NOT NULL,
	TABLE_ALIAS VARCHAR(100) NOT NULL
);
CREATE TABLE ReportColumnDetails (
	COLUMN_ID BIGINT PRIMARY KEY,
	SUBMODULE_ID BIGINT NOT NULL REFERENCES ReportSubModules (SUBMODULE_ID),
	COLUMN_NAME VARCHAR(100) NOT NULL,
	DISPLAY_NAME VARCHAR(250) NOT NULL
);
CREATE TABLE ReportLinks (
	LINK_ID BIGINT PRIMARY KEY,
	TABLE_NAME VARCHAR(100) NOT NULL,
	COLUMN_NAME VARCHAR(100) NOT NULL,
	URL VARCHAR(500) NOT NULL,
	IS_API BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE SummarySubReportDetails (
	SUBREPORT_ID BIGINT PRIMARY KEY,
	MODULE_ID BIGINT NOT NULL REFERENCES Report_Modules (MODULE_ID),
	REPORT_TITLE VARCHAR(250) NOT NULL,
	ICON_FILE VARCHAR(100) NOT NULL,
	MAP2 BIGINT NOT NULL REFERENCES ReportColumnDetails (COLUMN_ID)
);
CREATE TABLE SummarySubReportColumns (
	SUBREPORT_ID BIGINT NOT NULL REFERENCES SummarySubReportDetails (SUBREPORT_ID),
	COLUMN_ID BIGINT NOT NULL REFERENCES ReportColumnDetails (COLUMN_ID),
	DISPLAY_ORDER INT NOT NULL,
	PRIMARY KEY (SUBREPORT_ID, COLUMN_ID)
);

-- The request module's data: requests (times as epoch milliseconds, TIMESPENT a duration in
-- milliseconds, ATTACHMENTSIZE a size in bytes) and their notes.
CREATE TABLE WorkOrder (
	WORKORDERID BIGINT PRIMARY KEY,
	TITLE VARCHAR(250) NOT NULL,
	STATUS VARCHAR(50),
	CREATEDTIME BIGINT,
	TIMESPENT BIGINT,
	DESCRIPTION TEXT,
	COST DOUBLE PRECISION,
	ATTACHMENTSIZE BIGINT
);
CREATE TABLE WorkOrderNotes (
	NOTESID BIGINT PRIMARY KEY,
	WORKORDERID BIGINT NOT NULL REFERENCES WorkOrder (WORKORDERID),
	NOTESTEXT TEXT NOT NULL,
	NOTESDATE BIGINT
);
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_ID) VALUES (1, 'sdp.reports.request', NULL);
INSERT INTO ReportSubModules (SUBMODULE_ID, MODULE_ID, TABLE_NAME, TABLE_ALIAS) VALUES
	(1, 1, 'WorkOrder', 'wo'),
	(2, 1, 'WorkOrderNotes', 'won');
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, COLUMN_NAME, DISPLAY_NAME) VALUES
	(1, 1, 'WORKORDERID', 'Request ID'),
	(2, 1, 'TITLE', 'Subject'),
	(3, 1, 'STATUS', 'Status'),
	(4, 1, 'CREATEDTIME', 'Created Time'),
	(5, 1, 'TIMESPENT', 'Time Spent'),
	(6, 1, 'DESCRIPTION', 'Description'),
	(7, 1, 'COST', 'Cost'),
	(8, 2, 'NOTESTEXT', 'Note'),
	(9, 2, 'NOTESDATE', 'Notes Date'),
	(10, 2, 'WORKORDERID', 'Request ID'),
	(11, 1, 'ATTACHMENTSIZE', 'Attachment Size');
INSERT INTO ReportLinks (LINK_ID, TABLE_NAME, COLUMN_NAME, URL, IS_API) VALUES
	(1, 'WorkOrder', 'WORKORDERID', '/WorkOrder.do?woMode=viewWO&woID=$F{1}', FALSE);
INSERT INTO SummarySubReportDetails (SUBREPORT_ID, MODULE_ID, REPORT_TITLE, ICON_FILE, MAP2) VALUES
	(1, 1, 'sdp.reports.request.notes', 'notes.gif', 10);
INSERT INTO SummarySubReportColumns (SUBREPORT_ID, COLUMN_ID, DISPLAY_ORDER) VALUES
	(1, 8, 1),
	(1, 9, 2);
INSERT INTO WorkOrder (WORKORDERID, TITLE, STATUS, CREATEDTIME, TIMESPENT, DESCRIPTION, COST, ATTACHMENTSIZE) VALUES
	(1, 'Printer not working', 'Open', 1704103200000, 3600000, '<p>The office printer <b>jams</b> &amp; stops.</p>', 120.5, 524288),
	(2, 'Mail quota', 'Closed', 1704880800000, 1800000, 'Mailbox is full', 0, 2500000),
	(3, 'VPN access', 'Open', 1707570000000, 5400000, NULL, 75.25, NULL),
	(4, 'New laptop', 'Resolved', 1707987600000, NULL, 'Needs approval', 1400, 800);
INSERT INTO WorkOrderNotes (NOTESID, WORKORDERID, NOTESTEXT, NOTESDATE) VALUES
	(1, 1, 'Replaced the toner', 1704123000000),
	(2, 1, 'Printer works again', 1704186900000),
	(3, 3, 'Sent the VPN profile', 1707638400000);
