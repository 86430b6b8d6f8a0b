-- The table of sample.kafka.json (MariaDB/MySQL; the same statement also runs on H2).
-- A message that is not JSON lands as one row with only ID and SOURCE set.
CREATE TABLE TSM_SAMPLE (
	ID VARCHAR(36) NOT NULL,
	SRC_IP VARCHAR(64),
	BYTES BIGINT,
	DURATION DOUBLE,
	RATE DECIMAL(12,4),
	EVENT_TIME DATETIME(3),
	EVENT_DATE DATE,
	PROTO VARCHAR(255),
	SOURCE TEXT,
	PRIMARY KEY (ID)
);
