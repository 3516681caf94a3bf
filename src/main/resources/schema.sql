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
INSERT INTO SDUserRole (USERID, ROLE_NAME) VALUES (2, 'SDAdmin');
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
