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
-- Workflow signal cache (WorkFlowInstanceHandler.getSignalSubscriptionCacheSize): its size in entries.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LRUCACHE', 'SIGNAL_CACHE_COUNT', '2000');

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
	TIMEZONE VARCHAR(50) NOT NULL,
	EMAIL VARCHAR(200)
);
CREATE TABLE SDUserRole (
	USERID BIGINT NOT NULL REFERENCES SDUser (USERID),
	ROLE_NAME VARCHAR(50) NOT NULL,
	PRIMARY KEY (USERID, ROLE_NAME)
);
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'Administrator'), (3, 'Tina Technician'), (4, 'Rita Requester');
INSERT INTO SDUser (USERID, LOGIN_NAME, USER_TYPE, LANGUAGE, COUNTRY, TIMEZONE, EMAIL) VALUES
	(1, 'system', 'system', 'en', 'US', 'UTC', NULL),
	(2, 'administrator', 'technician', 'en', 'US', 'UTC', 'administrator@example.com'),
	(3, 'tina', 'technician', 'en', 'US', 'Europe/Berlin', 'tina@example.com'),
	(4, 'rita', 'requester', 'en', 'US', 'UTC', 'rita@example.com');
INSERT INTO SDUserRole (USERID, ROLE_NAME) VALUES (2, 'SDAdmin'), (2, 'CreateQueryReport'), (3, 'CreateQueryReport');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Organization', 'ORG_ADDRESS', 'Example Organization, 1 Main Street, Springfield');

-- Helpdesks (portals); a helpdesk without LICENSE_EXPIRY has no licence.
CREATE TABLE helpdeskdetails (
	ID BIGINT PRIMARY KEY,
	DISPLAYNAME VARCHAR(100) NOT NULL,
	IS_RETIRED BOOLEAN NOT NULL,
	LICENSE_EXPIRY BIGINT
);
INSERT INTO helpdeskdetails (ID, DISPLAYNAME, IS_RETIRED) VALUES (1, 'IT Helpdesk', false);

CREATE TABLE IntegrationKeyDefinition (
	ID BIGSERIAL PRIMARY KEY,
	NAME VARCHAR(100) NOT NULL,
	INTEGRATION_KEY VARCHAR(100) NOT NULL UNIQUE
);

CREATE TABLE SystemLog (
	ID BIGSERIAL PRIMARY KEY,
	MODULE VARCHAR(100),
	SUB_MODULE VARCHAR(100),
	MESSAGE TEXT,
	EXCEPTION_TEXT TEXT,
	SEVERITY INTEGER,
	CATEGORY INTEGER,
	LOGGED_TIME BIGINT
);

-- Entities of the v3 API: USER_AUDIT marks those whose web-client calls are audited; TABLE_NAME,
-- ID_COLUMN and NAME_COLUMN hold their records; FEATURES and SUB_ENTITIES list what a module has
-- enabled; CUSTOM_ENTITY_TYPE is default or configuration for custom modules.
CREATE TABLE APIEntity (
	ENTITY_ID BIGINT PRIMARY KEY,
	NAME VARCHAR(100) NOT NULL UNIQUE,
	PLURAL_NAME VARCHAR(100) NOT NULL UNIQUE,
	DISPLAY_NAME VARCHAR(100) NOT NULL,
	MODULE_TYPE VARCHAR(20) NOT NULL,
	USER_AUDIT BOOLEAN NOT NULL,
	TABLE_NAME VARCHAR(100),
	ID_COLUMN VARCHAR(100),
	NAME_COLUMN VARCHAR(100),
	FEATURES VARCHAR(200),
	SUB_ENTITIES VARCHAR(200),
	CUSTOM_ENTITY_TYPE VARCHAR(20)
);
INSERT INTO APIEntity (ENTITY_ID, NAME, PLURAL_NAME, DISPLAY_NAME, MODULE_TYPE, USER_AUDIT, TABLE_NAME, ID_COLUMN, NAME_COLUMN, FEATURES, SUB_ENTITIES, CUSTOM_ENTITY_TYPE) VALUES
	(1, 'user_audit_log', 'user_audit_logs', 'User Audit Logs', 'system', true, NULL, NULL, NULL, NULL, NULL, NULL),
	(2, 'cm_vendor', 'cm_vendors', 'Vendors', 'custom', true, 'CM_VENDOR', 'ID', 'NAME', 'workflow', 'cm_notification,cm_task', 'default'),
	(3, 'cm_contract', 'cm_contracts', 'Contracts', 'custom', true, 'CM_CONTRACT', 'ID', 'NAME', '', '', 'default'),
	(4, 'cm_region', 'cm_regions', 'Regions', 'custom', true, 'CM_REGION', 'ID', 'NAME', '', '', 'configuration'),
	(5, 'status', 'statuses', 'Status', 'system', false, 'StatusDefinition', 'STATUSID', 'NAME', NULL, NULL, NULL),
	(6, 'approval_status', 'approval_statuses', 'Approval Status', 'system', false, 'ApprovalStatusDefinition', 'STATUSID', 'NAME', NULL, NULL, NULL),
	(7, 'workflow', 'workflows', 'Workflow', 'system', false, 'Flow_Builder', 'ID', 'NAME', NULL, NULL, NULL),
	(8, 'flow_instance', 'flow_instances', 'Workflow Instance', 'system', false, 'FlowInstance', 'ID', 'CURRENT_STATE', NULL, NULL, NULL);

-- Fields of the entities: TYPE string, lookup (of LOOKUP_ENTITY) or multi_select (a collection,
-- kept as a JSON array); COLUMN_NAME in the entity's table, none for fields the program computes;
-- HIDDEN_IN lists the metainfo contexts that leave the field out.
CREATE TABLE APIField (
	FIELD_ID BIGINT PRIMARY KEY,
	ENTITY_ID BIGINT NOT NULL REFERENCES APIEntity (ENTITY_ID),
	PARENT_FIELD_ID BIGINT REFERENCES APIField (FIELD_ID),
	NAME VARCHAR(100) NOT NULL,
	DISPLAY_NAME VARCHAR(100) NOT NULL,
	TYPE VARCHAR(20) NOT NULL,
	LOOKUP_ENTITY VARCHAR(100),
	COLUMN_NAME VARCHAR(100),
	HIDDEN_IN VARCHAR(200)
);
INSERT INTO APIField (FIELD_ID, ENTITY_ID, PARENT_FIELD_ID, NAME, DISPLAY_NAME, TYPE, LOOKUP_ENTITY, COLUMN_NAME, HIDDEN_IN) VALUES
	(1, 2, NULL, 'name', 'Name', 'string', NULL, 'NAME', NULL),
	(2, 2, NULL, 'description', 'Description', 'string', NULL, 'DESCRIPTION', 'reports'),
	(3, 2, NULL, 'status', 'Status', 'lookup', 'status', 'STATUS_ID', NULL),
	(4, 2, NULL, 'approval_status', 'Approval Status', 'lookup', 'approval_status', 'APPROVAL_STATUS_ID', NULL),
	(5, 2, NULL, 'region', 'Region', 'lookup', 'cm_region', 'REGION_ID', NULL),
	(6, 2, NULL, 'labels', 'Labels', 'multi_select', NULL, 'LABELS', NULL),
	(7, 2, NULL, 'workflow', 'Workflow', 'lookup', 'workflow', 'WORKFLOW_ID', 'import'),
	(8, 2, NULL, 'flow_instance', 'Workflow Instance', 'lookup', 'flow_instance', NULL, 'import,workflow'),
	(9, 2, 8, 'current_state', 'Current State', 'lookup', 'flow_instance', 'CURRENT_STATE', NULL),
	(10, 2, 8, 'waiting_on_statement', 'Waiting On', 'lookup', 'flow_instance', 'WAITING_ON_NAME', NULL),
	(11, 2, 8, 'execution_status', 'Execution Status', 'string', NULL, 'EXECUTION_STATUS', NULL),
	(12, 3, NULL, 'name', 'Name', 'string', NULL, 'NAME', NULL),
	(13, 3, NULL, 'status', 'Status', 'lookup', 'status', 'STATUS_ID', NULL),
	(14, 3, NULL, 'workflow', 'Workflow', 'lookup', 'workflow', 'WORKFLOW_ID', NULL),
	(15, 4, NULL, 'name', 'Name', 'string', NULL, 'NAME', NULL);

-- Which users may add, update or get the records of a module; the SDAdmin role may do all.
CREATE TABLE SDUserModulePermission (
	USERID BIGINT NOT NULL REFERENCES SDUser (USERID),
	ENTITY_NAME VARCHAR(100) NOT NULL,
	OPERATION VARCHAR(20) NOT NULL,
	PRIMARY KEY (USERID, ENTITY_NAME, OPERATION)
);
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (5, 'Adam Adder');
INSERT INTO SDUser (USERID, LOGIN_NAME, USER_TYPE, LANGUAGE, COUNTRY, TIMEZONE, EMAIL) VALUES (5, 'adam', 'technician', 'en', 'US', 'UTC', 'adam@example.com');
INSERT INTO SDUserModulePermission (USERID, ENTITY_NAME, OPERATION) VALUES
	(3, 'cm_vendor', 'GET'), (3, 'cm_vendor', 'ADD'), (3, 'cm_vendor', 'UPDATE'),
	(4, 'cm_vendor', 'GET'), (5, 'cm_vendor', 'GET'), (5, 'cm_vendor', 'ADD'),
	(3, 'cm_contract', 'GET'), (3, 'cm_contract', 'UPDATE');

CREATE TABLE StatusDefinition (
	STATUSID BIGINT PRIMARY KEY,
	NAME VARCHAR(100) NOT NULL
);
INSERT INTO StatusDefinition (STATUSID, NAME) VALUES (1, 'Open'), (2, 'In Progress'), (3, 'Closed');
CREATE TABLE ApprovalStatusDefinition (
	STATUSID BIGINT PRIMARY KEY,
	NAME VARCHAR(100) NOT NULL
);
INSERT INTO ApprovalStatusDefinition (STATUSID, NAME) VALUES (1, 'Approved'), (2, 'Denied'), (3, 'Pending Approval'), (4, 'Not Configured');

-- Workflows of a module (MODULEID is its ENTITY_ID). DEFINITION holds the states, the start state,
-- what a state waits on and where resuming leads, its mandatory fields, and the transitions.
CREATE TABLE Flow_Builder (
	ID BIGSERIAL PRIMARY KEY,
	NAME VARCHAR(250) NOT NULL,
	MODULEID BIGINT NOT NULL REFERENCES APIEntity (ENTITY_ID),
	DEFINITION TEXT NOT NULL
);
INSERT INTO Flow_Builder (NAME, MODULEID, DEFINITION) VALUES
	('Vendor onboarding', 2, '{"start":"Submitted","states":{"Submitted":{"wait_for":{"type":"approval","name":"Manager approval"},"next":"Review","mandatory_fields":["name"]},"Review":{"mandatory_fields":["description"]},"Active":{},"Rejected":{}},"transitions":[{"name":"Activate","from":"Review","to":"Active","mandatory_fields":["region"]},{"name":"Reject","from":"Review","to":"Rejected"},{"name":"Reopen","from":"Rejected","to":"Review"}]}'),
	('Contract renewal', 3, '{"start":"Draft","states":{"Draft":{},"Signed":{}},"transitions":[{"name":"Sign","from":"Draft","to":"Signed"}]}');
-- A workflow running on a record: its state, and the statement it waits on while it waits.
CREATE TABLE FlowInstance (
	ID BIGSERIAL PRIMARY KEY,
	ENTITY_NAME VARCHAR(100) NOT NULL,
	RECORD_ID BIGINT NOT NULL,
	WORKFLOW_ID BIGINT NOT NULL REFERENCES Flow_Builder (ID),
	CURRENT_STATE VARCHAR(100) NOT NULL,
	WAITING_ON_TYPE VARCHAR(100),
	WAITING_ON_NAME VARCHAR(100),
	EXECUTION_STATUS VARCHAR(20) NOT NULL,
	UNIQUE (ENTITY_NAME, RECORD_ID)
);
-- What was done to a record: OPERATION (UPDATED, WORKFLOW_ASSOCIATED, ...), a DESCRIPTION and the
-- changed fields as a JSON array in DIFF.
CREATE TABLE EntityHistory (
	ID BIGSERIAL PRIMARY KEY,
	ENTITY_NAME VARCHAR(100) NOT NULL,
	RECORD_ID BIGINT NOT NULL,
	OPERATION VARCHAR(100) NOT NULL,
	DESCRIPTION TEXT,
	DIFF TEXT NOT NULL,
	USERID BIGINT,
	OPERATION_TIME BIGINT NOT NULL
);
CREATE INDEX EntityHistory_Record ON EntityHistory (ENTITY_NAME, RECORD_ID);

-- Records of the custom modules
CREATE TABLE CM_REGION (
	ID BIGSERIAL PRIMARY KEY,
	NAME VARCHAR(250) NOT NULL
);
INSERT INTO CM_REGION (NAME) VALUES ('Europe'), ('Americas');
CREATE TABLE CM_VENDOR (
	ID BIGSERIAL PRIMARY KEY,
	NAME VARCHAR(250) NOT NULL,
	DESCRIPTION TEXT,
	STATUS_ID BIGINT REFERENCES StatusDefinition (STATUSID),
	APPROVAL_STATUS_ID BIGINT REFERENCES ApprovalStatusDefinition (STATUSID),
	REGION_ID BIGINT REFERENCES CM_REGION (ID),
	LABELS TEXT,
	WORKFLOW_ID BIGINT REFERENCES Flow_Builder (ID)
);
INSERT INTO CM_VENDOR (NAME, DESCRIPTION, STATUS_ID, APPROVAL_STATUS_ID, REGION_ID, LABELS) VALUES
	('Acme Supplies', 'Office supplies', 1, 3, 1, '["preferred"]'),
	('Globex', 'Hardware', 1, 4, 2, '[]');
CREATE TABLE CM_CONTRACT (
	ID BIGSERIAL PRIMARY KEY,
	NAME VARCHAR(250) NOT NULL,
	STATUS_ID BIGINT REFERENCES StatusDefinition (STATUSID),
	WORKFLOW_ID BIGINT REFERENCES Flow_Builder (ID)
);
INSERT INTO CM_CONTRACT (NAME, STATUS_ID) VALUES ('Acme 2027', 1);

-- User audit: settings, the buffer of buffer mode, and exports. The month tables
-- USERAUDITLOG_<MON>_<YYYY> and their _ADVANCED_LOG tables are made at run time.
CREATE TABLE AuditLogConfig (
	ID BIGSERIAL PRIMARY KEY,
	PARAM_NAME VARCHAR(100) NOT NULL UNIQUE,
	PARAM_VALUE TEXT
);
CREATE TABLE USERAUDITLOG_BUFFER (
	ID BIGSERIAL PRIMARY KEY,
	USERID BIGINT,
	USER_TYPE VARCHAR(200),
	IP_ADDRESS VARCHAR(100),
	ACCESS_TIME BIGINT,
	CLIENT_TYPE VARCHAR(100),
	MODULE VARCHAR(100),
	NAME TEXT,
	SUB_MODULE VARCHAR(100),
	MODULE_ID BIGINT,
	SUBMODULE_ID BIGINT,
	ACTION VARCHAR(100),
	LINK VARCHAR(100),
	HELPDESKID BIGINT,
	ISADMINENTITY BOOLEAN,
	USER_AGENT VARCHAR(200),
	HISTORY_ID BIGINT,
	STATUS_CODE BIGINT,
	IS_PUSHED BOOLEAN NOT NULL,
	TABLE_NAME VARCHAR(100) NOT NULL
);
CREATE INDEX USERAUDITLOG_BUFFER_Pushed ON USERAUDITLOG_BUFFER (IS_PUSHED, ID);
CREATE TABLE AuditLogExport (
	ID BIGSERIAL PRIMARY KEY,
	FILEID BIGINT NOT NULL UNIQUE,
	FILE_PATH VARCHAR(500) NOT NULL,
	USERID BIGINT NOT NULL REFERENCES SDUser (USERID),
	EXPIRYTIME BIGINT NOT NULL
);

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
	ATTACHMENTSIZE BIGINT,
	STATUSID BIGINT,
	DUEBYTIME BIGINT,
	FR_DUETIME BIGINT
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
INSERT INTO WorkOrder (WORKORDERID, TITLE, STATUS, CREATEDTIME, TIMESPENT, DESCRIPTION, COST, ATTACHMENTSIZE, STATUSID, DUEBYTIME, FR_DUETIME) VALUES
	(1, 'Printer not working', 'Open', 1704103200000, 3600000, '<p>The office printer <b>jams</b> &amp; stops.</p>', 120.5, 524288, 1, 1704189600000, 1704110400000),
	(2, 'Mail quota', 'Closed', 1704880800000, 1800000, 'Mailbox is full', 0, 2500000, 2, 1704967200000, 1704888000000),
	(3, 'VPN access', 'Open', 1707570000000, 5400000, NULL, 75.25, NULL, 1, 1707656400000, 0),
	(4, 'New laptop', 'Resolved', 1707987600000, NULL, 'Needs approval', 1400, 800, 3, 1708074000000, 1707994800000);
INSERT INTO WorkOrderNotes (NOTESID, WORKORDERID, NOTESTEXT, NOTESDATE) VALUES
	(1, 1, 'Replaced the toner', 1704123000000),
	(2, 1, 'Printer works again', 1704186900000),
	(3, 3, 'Sent the VPN profile', 1707638400000);

-- Custom report definitions: the report (REPORTTYPE_ID 1 tabular, 2 query, 3 simple and 4 advanced
-- matrix, 5 summary, 6 audit history, 7 CI history, 8 request metrics) and the rows of its parts.
-- Dates are epoch milliseconds.
CREATE TABLE ReportFolder (
	FOLDER_ID BIGINT PRIMARY KEY,
	FOLDER_NAME VARCHAR(250) NOT NULL
);
INSERT INTO ReportFolder (FOLDER_ID, FOLDER_NAME) VALUES (1, 'My Reports'), (2, 'Shared Reports');
-- Report ids start above the ids of the summary subreports, because both name the compiled
-- designs of a user's reports directory.
CREATE TABLE CustomReport_Details (
	REPORTID BIGINT GENERATED BY DEFAULT AS IDENTITY (START WITH 1001) PRIMARY KEY,
	REPORT_NAME VARCHAR(250) NOT NULL,
	REPORT_DESC TEXT,
	MODULE_ID BIGINT REFERENCES Report_Modules (MODULE_ID),
	FOLDER_ID BIGINT REFERENCES ReportFolder (FOLDER_ID),
	REPORT_TITLE VARCHAR(250),
	REPORTTYPE_ID INTEGER NOT NULL,
	IS_PUBLIC BOOLEAN NOT NULL,
	OWNERID BIGINT,
	CHART_ID BIGINT
);
CREATE TABLE CustomReport_DateFilter (
	REPORTID BIGINT NOT NULL REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	COLUMN_ID BIGINT,
	DATEFILTERTYPE VARCHAR(50),
	TIME_CHOICE BIGINT,
	FROM_DATE BIGINT,
	TO_DATE BIGINT,
	PRIMARY KEY (REPORTID)
);
CREATE TABLE QueryReport_DateFilter (
	REPORTID BIGINT NOT NULL REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	COLUMN_ID BIGINT,
	DATEFILTERTYPE VARCHAR(50),
	TIME_CHOICE BIGINT,
	FROM_DATE BIGINT,
	TO_DATE BIGINT,
	PRIMARY KEY (REPORTID)
);
CREATE TABLE CIQueryReport_DateFilter (
	REPORTID BIGINT NOT NULL REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	COLUMN_ID BIGINT,
	DATEFILTERTYPE VARCHAR(50),
	TIME_CHOICE BIGINT,
	FROM_DATE BIGINT,
	TO_DATE BIGINT,
	PRIMARY KEY (REPORTID)
);
CREATE TABLE CustomReportFilterColumns (
	FILTER_ID BIGSERIAL PRIMARY KEY,
	REPORTID BIGINT NOT NULL REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	COLUMN_ID BIGINT NOT NULL,
	CRITERIA_ID VARCHAR(20),
	MATCH_TYPE VARCHAR(10),
	VALUE TEXT
);
CREATE TABLE CustomReportQuery (
	REPORTID BIGINT PRIMARY KEY REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	REPORT_QUERY TEXT,
	REPORT_QUERY_MSSQL TEXT,
	REPORT_QUERY_POSTGRESQL TEXT,
	CHART_QUERY TEXT
);
CREATE TABLE MatrixReportDetails (
	REPORTID BIGINT PRIMARY KEY REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	GROUP_LEFT_COLUMN BIGINT,
	GROUP_TOP_COLUMN BIGINT,
	SUMMARY_COLUMN BIGINT,
	SUMMARY_TYPE VARCHAR(20)
);
CREATE TABLE AdvMatrixReportDetails (
	REPORTID BIGINT PRIMARY KEY REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	ROW_GROUP1 BIGINT, ROW_GROUP2 BIGINT, ROW_GROUP3 BIGINT, ROW_GROUP4 BIGINT, ROW_GROUP5 BIGINT,
	COLUMN_GROUP BIGINT, COLUMN_GROUP2 BIGINT, COLUMN_GROUP3 BIGINT, COLUMN_GROUP4 BIGINT, COLUMN_GROUP5 BIGINT,
	COLUMN_GROUP_BY VARCHAR(50), COLUMN_GROUP_BY2 VARCHAR(50), COLUMN_GROUP_BY3 VARCHAR(50), COLUMN_GROUP_BY4 VARCHAR(50), COLUMN_GROUP_BY5 VARCHAR(50),
	SUMMARY_COLUMN BIGINT,
	SUMMARY_TYPE VARCHAR(20)
);
CREATE TABLE SubReportDisplayItems (
	REPORTID BIGINT NOT NULL REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	SUBREPORT_ID BIGINT NOT NULL,
	DISPLAY_ORDER INTEGER NOT NULL,
	PRIMARY KEY (REPORTID, SUBREPORT_ID)
);
CREATE TABLE QueryReportMapping (
	REPORTID BIGINT PRIMARY KEY REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	QUERYID BIGINT NOT NULL
);
CREATE TABLE CustomReport_DisplayCols (
	REPORTID BIGINT NOT NULL REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	COLUMN_ID BIGINT NOT NULL,
	COLUMN_ORDER INTEGER NOT NULL,
	PRIMARY KEY (REPORTID, COLUMN_ID)
);
CREATE TABLE CustomReport_ColsToTotal (
	REPORTID BIGINT NOT NULL REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	COLUMN_ID BIGINT NOT NULL,
	IS_COUNT BOOLEAN NOT NULL DEFAULT FALSE,
	IS_SUM BOOLEAN NOT NULL DEFAULT FALSE,
	IS_AVG BOOLEAN NOT NULL DEFAULT FALSE,
	IS_SMALL BOOLEAN NOT NULL DEFAULT FALSE,
	IS_LARGE BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE CustomReport_Grouping (
	GROUPING_ID BIGSERIAL PRIMARY KEY,
	REPORTID BIGINT NOT NULL REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	COLUMN_ID BIGINT NOT NULL,
	GROUP_ORDER INTEGER
);
CREATE TABLE CustomReport_Sorting (
	REPORTID BIGINT NOT NULL REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	COLUMN_ID BIGINT NOT NULL,
	SORT_TYPE BOOLEAN NOT NULL,
	SORT_ORDER INTEGER NOT NULL,
	PRIMARY KEY (REPORTID, SORT_ORDER)
);
CREATE TABLE CustomReport_Summary (
	REPORTID BIGINT PRIMARY KEY REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	GROUP_SUMMARY BOOLEAN,
	PAGE_SUMMARY BOOLEAN,
	REPORT_SUMMARY BOOLEAN,
	SUMMARY_ONLY BOOLEAN
);
CREATE TABLE PieChartProperties (
	REPORTID BIGINT PRIMARY KEY REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	FIRST_GROUP_COLUMNID BIGINT,
	SECOND_GROUP_COLUMNID BIGINT,
	FORMAT_ID VARCHAR(50),
	SUMMARY_TYPE VARCHAR(20)
);
CREATE TABLE BarChartProperties (
	REPORTID BIGINT PRIMARY KEY REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	BARXGROUP1 BIGINT,
	BARXGROUP2 BIGINT,
	BARYCOUNTCOULMN BIGINT,
	BARYTARGETFROM VARCHAR(50),
	BARYTARGETTO VARCHAR(50),
	BARCHARTBY VARCHAR(50)
);
CREATE TABLE LineChartProperties (
	REPORTID BIGINT PRIMARY KEY REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	LINEXDATE BIGINT,
	LINEXGROUP BIGINT,
	LINEYCOUNTCOULMN BIGINT,
	DATEFORMAT VARCHAR(50)
);
CREATE TABLE TimeChartProperties (
	REPORTID BIGINT PRIMARY KEY REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	TIMEXDATE BIGINT,
	TIMEXGROUP BIGINT,
	TIMEYCOUNTCOULMN BIGINT,
	DATEFORMAT VARCHAR(50)
);
CREATE TABLE AreaChartProperties (
	REPORTID BIGINT PRIMARY KEY REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	AREAXDATE BIGINT,
	AREAXGROUP BIGINT,
	AREAYCOUNTCOULMN BIGINT,
	DATEFORMAT VARCHAR(50)
);
-- Schedules that export a report, and the dashboard widgets that show one.
CREATE TABLE ReportScheduleMapping (
	SCHEDULE_ID BIGSERIAL PRIMARY KEY,
	REPORTID BIGINT NOT NULL REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	SCHEDULE_NAME VARCHAR(250)
);
CREATE TABLE ReportWidgetDetails (
	WIDGET_ID BIGSERIAL PRIMARY KEY,
	REPORTID BIGINT NOT NULL REFERENCES CustomReport_Details (REPORTID) ON DELETE CASCADE,
	WIDGET_NAME VARCHAR(250),
	IS_PRIVATE BOOLEAN NOT NULL DEFAULT FALSE,
	OWNERID BIGINT
);
-- The main summary report of a module: the column that links a row to its subreports and the one
-- shown as its header.
CREATE TABLE SummaryMainReportDetails (
	MODULE_ID BIGINT PRIMARY KEY REFERENCES Report_Modules (MODULE_ID),
	REPORTID BIGINT,
	PARAM_COLUMN BIGINT NOT NULL,
	HEADER_COLUMN BIGINT NOT NULL,
	ICON_FILE VARCHAR(100) NOT NULL
);
INSERT INTO SummaryMainReportDetails (MODULE_ID, REPORTID, PARAM_COLUMN, HEADER_COLUMN, ICON_FILE) VALUES (1, NULL, 1, 2, 'request.gif');

-- What report columns are beside their database type (ReportUtil): DATA_TYPE names the Java type
-- that reports show a column as when its SQL type does not tell it (java.util.Date for times held as
-- epoch milliseconds, java.sql.Time for durations in milliseconds, javax.lang.Memory for sizes in
-- bytes); COLUMN_ALIAS, when set, is the column's alias in report queries, whose prefix Count_,
-- Average_, Percentage_ or Compliance_ makes a request-metrics report count, average or rate it.
CREATE TABLE ReportColumnProperties (
	COLUMN_ID BIGINT PRIMARY KEY REFERENCES ReportColumnDetails (COLUMN_ID),
	DATA_TYPE VARCHAR(50),
	COLUMN_ALIAS VARCHAR(100)
);
INSERT INTO ReportColumnProperties (COLUMN_ID, DATA_TYPE, COLUMN_ALIAS) VALUES
	(4, 'java.util.Date', NULL),
	(5, 'java.sql.Time', NULL),
	(9, 'java.util.Date', NULL),
	(11, 'javax.lang.Memory', NULL);

-- Sites, and the sites each user works for (the "Restrict site access" role limits reports to
-- them).
CREATE TABLE SiteDefinition (
	SITEID BIGINT PRIMARY KEY,
	SITENAME VARCHAR(250) NOT NULL
);
CREATE TABLE UserSiteMapping (
	USERID BIGINT NOT NULL REFERENCES SDUser (USERID),
	SITEID BIGINT NOT NULL REFERENCES SiteDefinition (SITEID),
	PRIMARY KEY (USERID, SITEID)
);
-- Modules derived from another module of the v3 API (such as the product types of an asset
-- module): the parent of each.
CREATE TABLE APIEntityHierarchy (
	ENTITY_ID BIGINT PRIMARY KEY REFERENCES APIEntity (ENTITY_ID),
	PARENT_ENTITY_ID BIGINT NOT NULL REFERENCES APIEntity (ENTITY_ID)
);

-- How the tables of a report module are joined: the base sub-module has JOIN_ORDER 0 and CRITERIA
-- 'NIL' (or alias.COLUMN=<entity id> limiting it to an entity); every other sub-module joins, in
-- JOIN_ORDER, on CRITERIA 'base_alias.COLUMN=own_alias.COLUMN' (JOIN_TYPE LEFT or INNER), with
-- CUSTOM_CRITERIA SQL appended to the report's WHERE clause and ISMULTIVALUE marking a table with
-- several rows per base row.
CREATE TABLE ReportSubModuleJoins (
	SUBMODULE_ID BIGINT PRIMARY KEY REFERENCES ReportSubModules (SUBMODULE_ID),
	JOIN_ORDER INTEGER NOT NULL,
	CRITERIA VARCHAR(500) NOT NULL,
	JOIN_TYPE VARCHAR(10) NOT NULL,
	CUSTOM_CRITERIA VARCHAR(1000),
	ISMULTIVALUE BOOLEAN NOT NULL DEFAULT FALSE
);
INSERT INTO ReportSubModuleJoins (SUBMODULE_ID, JOIN_ORDER, CRITERIA, JOIN_TYPE, CUSTOM_CRITERIA, ISMULTIVALUE) VALUES
	(1, 0, 'NIL', 'INNER', NULL, FALSE),
	(2, 1, 'wo.WORKORDERID=won.WORKORDERID', 'LEFT', NULL, TRUE);
-- Table names of the old schema that query reports may still use, and the tables that replace
-- them.
CREATE TABLE ReportOldSchemaTables (
	OLD_TABLE_NAME VARCHAR(100) PRIMARY KEY,
	NEW_TABLE_NAME VARCHAR(100) NOT NULL
);
INSERT INTO ReportOldSchemaTables (OLD_TABLE_NAME, NEW_TABLE_NAME) VALUES ('Request', 'WorkOrder');

-- Customer accounts of the multi-customer edition and their sites.
CREATE TABLE AccountSiteMapping (
	ACCOUNTID BIGINT NOT NULL,
	SITEID BIGINT NOT NULL REFERENCES SiteDefinition (SITEID),
	PRIMARY KEY (ACCOUNTID, SITEID)
);

-- Query summary (audit history) reports: the main query, its sub-queries (MAP2 and ORDERBY are
-- 1-based column positions as text) and the date columns a report may filter on.
CREATE TABLE QueryReportDefinition (
	QUERYID BIGINT PRIMARY KEY,
	TITLE VARCHAR(250) NOT NULL,
	QUERY TEXT NOT NULL,
	PARAMCOLUMN VARCHAR(10),
	HEADERCOLUMN VARCHAR(10),
	ICON_FILE VARCHAR(100)
);
CREATE TABLE SubQueryReportDefinition (
	SUBQUERYID BIGINT PRIMARY KEY,
	QUERYID BIGINT NOT NULL REFERENCES QueryReportDefinition (QUERYID),
	QUERY TEXT NOT NULL,
	GROUPBY VARCHAR(250),
	MAP2 VARCHAR(10),
	ORDERBY VARCHAR(10),
	TITLE VARCHAR(250),
	DISPLAY_ORDER INTEGER NOT NULL
);
CREATE TABLE QueryReportDateColumn (
	COLUMN_ID BIGINT PRIMARY KEY,
	QUERYID BIGINT NOT NULL REFERENCES QueryReportDefinition (QUERYID),
	COLUMN_NAME VARCHAR(250) NOT NULL,
	IS_MAIN BOOLEAN NOT NULL
);
INSERT INTO QueryReportDefinition (QUERYID, TITLE, QUERY, PARAMCOLUMN, HEADERCOLUMN, ICON_FILE) VALUES
	(1, 'Request history', 'SELECT wo.WORKORDERID "Request ID", wo.TITLE "Subject", wo.CREATEDTIME "Created Time" FROM WorkOrder wo', '1', '2', 'request.gif');
INSERT INTO SubQueryReportDefinition (SUBQUERYID, QUERYID, QUERY, GROUPBY, MAP2, ORDERBY, TITLE, DISPLAY_ORDER) VALUES
	(1, 1, 'SELECT won.WORKORDERID "Request ID", won.NOTESTEXT "Note", longtodate(won.NOTESDATE) "Notes Date" FROM WorkOrderNotes won JOIN WorkOrder wo ON wo.WORKORDERID = won.WORKORDERID', NULL, '1', '3', 'Notes', 1);
INSERT INTO QueryReportDateColumn (COLUMN_ID, QUERYID, COLUMN_NAME, IS_MAIN) VALUES (1, 1, 'wo.CREATEDTIME', true), (2, 1, 'won.NOTESDATE', false);

-- Entities behind report modules (an asset module limits its reports to its entity), and their
-- categories.
CREATE TABLE EntityCategories (
	CATEGORY_ID BIGINT PRIMARY KEY,
	NAME VARCHAR(100) NOT NULL
);
CREATE TABLE EntityDefinition (
	ENTITY_ID BIGINT PRIMARY KEY,
	CATEGORY_ID BIGINT NOT NULL REFERENCES EntityCategories (CATEGORY_ID)
);
CREATE TABLE EntityReportModule (
	ENTITY_ID BIGINT NOT NULL REFERENCES EntityDefinition (ENTITY_ID),
	REPORT_ID BIGINT NOT NULL REFERENCES Report_Modules (MODULE_ID),
	PRIMARY KEY (ENTITY_ID, REPORT_ID)
);
INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (1, 'asset');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Report', 'UseReportPerformanceFix', 'false');

-- The request metrics module: requests with their due times, the statuses (ISPENDING: not yet
-- completed) and whether a request went overdue. COLUMN_ALIAS picks a metric column's aggregate:
-- Count_ counts, Average_ averages, Percentage_ and Compliance_ give the share of true and false
-- values.
CREATE TABLE RequestStatusDefinition (
	STATUSID BIGINT PRIMARY KEY,
	STATUSNAME VARCHAR(100) NOT NULL,
	ISPENDING BOOLEAN NOT NULL
);
INSERT INTO RequestStatusDefinition (STATUSID, STATUSNAME, ISPENDING) VALUES (1, 'Open', true), (2, 'Closed', false), (3, 'Resolved', false);
CREATE TABLE WorkOrderStates (
	WORKORDERID BIGINT PRIMARY KEY REFERENCES WorkOrder (WORKORDERID),
	ISOVERDUE BOOLEAN NOT NULL
);
INSERT INTO WorkOrderStates (WORKORDERID, ISOVERDUE) VALUES (1, true), (2, false), (3, true), (4, true);
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, PARENT_ID) VALUES (2, 'request.metrics.report', NULL);
INSERT INTO ReportSubModules (SUBMODULE_ID, MODULE_ID, TABLE_NAME, TABLE_ALIAS) VALUES
	(3, 2, 'WorkOrder', 'wo'),
	(4, 2, 'RequestStatusDefinition', 'std'),
	(5, 2, 'WorkOrderStates', 'wos');
INSERT INTO ReportSubModuleJoins (SUBMODULE_ID, JOIN_ORDER, CRITERIA, JOIN_TYPE, CUSTOM_CRITERIA, ISMULTIVALUE) VALUES
	(3, 0, 'NIL', 'INNER', NULL, FALSE),
	(4, 1, 'wo.STATUSID=std.STATUSID', 'LEFT', NULL, FALSE),
	(5, 2, 'wo.WORKORDERID=wos.WORKORDERID', 'LEFT', NULL, FALSE);
INSERT INTO ReportColumnDetails (COLUMN_ID, SUBMODULE_ID, COLUMN_NAME, DISPLAY_NAME) VALUES
	(12, 3, 'WORKORDERID', 'Requests'),
	(13, 4, 'STATUSNAME', 'sdp.reportcols.mod1.requeststatus'),
	(14, 3, 'COST', 'Average Cost'),
	(15, 5, 'ISOVERDUE', 'Overdue %'),
	(16, 5, 'ISOVERDUE', 'On Time %');
INSERT INTO ReportColumnProperties (COLUMN_ID, DATA_TYPE, COLUMN_ALIAS) VALUES
	(12, NULL, 'Count_Requests'),
	(14, NULL, 'Average_Cost'),
	(15, 'java.lang.Long', 'Percentage_Overdue'),
	(16, 'java.lang.Long', 'Compliance_OnTime');
