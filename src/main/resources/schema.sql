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
