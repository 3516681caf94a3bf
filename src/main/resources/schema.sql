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
