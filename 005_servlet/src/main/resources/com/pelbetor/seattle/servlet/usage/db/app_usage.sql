-- The usage tables of the app_usage schema, written by AppUsageLogger and read by the usage
-- reports (PageHit, PageHitParam, PageHitException), each with its id sequence.
CREATE SEQUENCE app_usage.PageHit_SEQ;
CREATE SEQUENCE app_usage.PageHitParam_SEQ;
CREATE SEQUENCE app_usage.PageHitException_SEQ;

CREATE TABLE app_usage.PageHit (
  ROW_ID            NUMBER(19)     PRIMARY KEY,
  APPLICATION       VARCHAR2(255),
  BEGIN_TIME        DATE,
  END_TIME          DATE,
  DURATION_MILLIS   NUMBER(10),
  USER_NAME         VARCHAR2(255),
  USER_STAFF_ID     VARCHAR2(255),
  USER_DEPARTMENT   VARCHAR2(255),
  USER_LOCATION     VARCHAR2(255),
  USER_AGENT        VARCHAR2(4000),
  CLIENT_HOST       VARCHAR2(255),
  SERVER_HOST       VARCHAR2(255),
  SERVER_PORT       NUMBER(10),
  REQUEST_URL       VARCHAR2(4000),
  REFERER           VARCHAR2(255),
  USER_MGR_CTR_NAME VARCHAR2(255)
);

CREATE TABLE app_usage.PageHitParam (
  ROW_ID          NUMBER(19)    PRIMARY KEY,
  PAGE_HIT_ROW_ID NUMBER(19)    REFERENCES app_usage.PageHit (ROW_ID),
  NAME            VARCHAR2(255),
  SHORT_VALUE     VARCHAR2(255),
  LONG_VALUE      CLOB
);

CREATE TABLE app_usage.PageHitException (
  ROW_ID          NUMBER(19)    PRIMARY KEY,
  PAGE_HIT_ROW_ID NUMBER(19)    REFERENCES app_usage.PageHit (ROW_ID),
  MESSAGE         CLOB,
  STACK_TRACE     CLOB
);
