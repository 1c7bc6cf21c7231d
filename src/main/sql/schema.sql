-- Tables of the user store (PostgreSQL). The code creates none: USRDBBase builds its statements
-- from the dataDictionary rows (seed.sql), which must agree with the type tables below.
-- Unique constraints of the type tables carry the names USRDBException.CONSTRAINTS looks for;
-- no other constraint or table name contains one of them.

-- System tables
CREATE TABLE dataDictionary (
  sObjectTable     varchar(64) NOT NULL,
  sTypeName        varchar(64) NOT NULL,
  lColumnPosition  int         NOT NULL,
  sAttributeName   varchar(64) NOT NULL,
  lType            int         NOT NULL, -- a USRStatementParameter type code
  sColumnName      varchar(64),          -- null: the attribute has no column
  sReferencedTable varchar(64),
  sReferencedField varchar(64),
  linsertRequired  int NOT NULL DEFAULT 0,
  lupdateAllowed   int NOT NULL DEFAULT 0,
  lisFix           int NOT NULL DEFAULT 0,
  lisMembership    int NOT NULL DEFAULT 0,
  PRIMARY KEY (sObjectTable, lColumnPosition)
);
CREATE TABLE NumberGenerator (numberClass varchar(32) PRIMARY KEY, maxValue bigint NOT NULL);
CREATE TABLE LookUpTypename (lID bigint PRIMARY KEY, sName varchar(64) NOT NULL UNIQUE);
CREATE TABLE LookUpDataTypes (lType int PRIMARY KEY, sType varchar(32) NOT NULL UNIQUE);

-- Every principal: its id and type
CREATE TABLE tblPWOGlobalIndex (
  lGID    bigint PRIMARY KEY,
  lTypeID bigint NOT NULL REFERENCES LookUpTypename (lID)
);

-- Free attributes (column order fixed: inserted without a column list)
CREATE TABLE tblPWODynamic (
  lID       bigint       NOT NULL REFERENCES tblPWOGlobalIndex (lGID),
  sName     varchar(255) NOT NULL,
  lPosition int          NOT NULL,
  sValue    varchar(255),
  lType     int          REFERENCES LookUpDataTypes (lType)
);
CREATE INDEX I_DYNAMIC_LID ON tblPWODynamic (lID);
-- Long values, in pieces of at most 255 characters (DBBase.splitLongString)
CREATE TABLE tblPWODynamicLong (
  lID          bigint       NOT NULL REFERENCES tblPWOGlobalIndex (lGID),
  sName        varchar(255) NOT NULL,
  sValue       varchar(255),
  lStrPosition int          NOT NULL
);
CREATE INDEX I_DYNAMICLONG_LID ON tblPWODynamicLong (lID);

-- Relations (sAttribute is the relation type, e.g. MemberRT)
CREATE TABLE tblPWOMembership (
  lID        bigint      PRIMARY KEY,
  lParentID  bigint      NOT NULL REFERENCES tblPWOGlobalIndex (lGID),
  lMemberID  bigint      NOT NULL REFERENCES tblPWOGlobalIndex (lGID),
  sAttribute varchar(64) NOT NULL,
  CONSTRAINT I_MEMBERSHIP_RELATION UNIQUE (lParentID, lMemberID, sAttribute)
);
CREATE INDEX I_MEMBERSHIP_MEMBER ON tblPWOMembership (lMemberID);

-- Type tables; lID is the global id. A name column refuses '', as Oracle (where '' is NULL) does.
-- ixClientele
CREATE TABLE tblPWOCompany (
  lID bigint PRIMARY KEY, sName varchar(255) NOT NULL CHECK (sName <> ''), sDisplayName varchar(255),
  sMail varchar(255), sDescription varchar(255), sState varchar(32),
  CONSTRAINT U_Cmpy UNIQUE (sName)
);
-- ixDomain
CREATE TABLE tblPWODomain (
  lID bigint PRIMARY KEY, lCompanyID bigint NOT NULL,
  sName varchar(255) NOT NULL CHECK (sName <> ''), sDisplayName varchar(255), sMail varchar(255),
  sDescription varchar(255), sState varchar(32),
  CONSTRAINT U_Domain UNIQUE (lCompanyID, sName)
);
-- ixConfiguration (lDomainID is null for a configuration of the whole clientele)
CREATE TABLE tblPWOConfig (
  lID bigint PRIMARY KEY, lCompanyID bigint NOT NULL,
  lDomainID bigint, sName varchar(255) NOT NULL CHECK (sName <> ''),
  sDisplayName varchar(255), sDescription varchar(255),
  CONSTRAINT U_Configuration UNIQUE NULLS NOT DISTINCT (lCompanyID, lDomainID, sName)
);
-- ixUser, ixGroup, ixRole, ixDepartment, ixProject, ixPosition, ixSecurity: one shape
CREATE TABLE tblPWOUser (
  lID bigint PRIMARY KEY, lCompanyID bigint NOT NULL,
  lDomainID bigint NOT NULL, sName varchar(255) NOT NULL CHECK (sName <> ''),
  sDisplayName varchar(255), sMail varchar(255), sDescription varchar(255), sState varchar(32),
  CONSTRAINT U_UserName UNIQUE (lCompanyID, lDomainID, sName)
);
CREATE TABLE tblPWOGroup (LIKE tblPWOUser INCLUDING ALL EXCLUDING INDEXES);
CREATE TABLE tblPWORole (LIKE tblPWOUser INCLUDING ALL EXCLUDING INDEXES);
CREATE TABLE tblPWODepartment (LIKE tblPWOUser INCLUDING ALL EXCLUDING INDEXES);
CREATE TABLE tblPWOProject (LIKE tblPWOUser INCLUDING ALL EXCLUDING INDEXES);
CREATE TABLE tblPWOPosition (LIKE tblPWOUser INCLUDING ALL EXCLUDING INDEXES);
CREATE TABLE tblPWOSecurity (LIKE tblPWOUser INCLUDING ALL EXCLUDING INDEXES);
ALTER TABLE tblPWOGroup ADD PRIMARY KEY (lID),
  ADD CONSTRAINT U_Group UNIQUE (lCompanyID, lDomainID, sName);
ALTER TABLE tblPWORole ADD PRIMARY KEY (lID),
  ADD CONSTRAINT U_Role UNIQUE (lCompanyID, lDomainID, sName);
ALTER TABLE tblPWODepartment ADD PRIMARY KEY (lID),
  ADD CONSTRAINT U_Department UNIQUE (lCompanyID, lDomainID, sName);
ALTER TABLE tblPWOProject ADD PRIMARY KEY (lID),
  ADD CONSTRAINT U_Object UNIQUE (lCompanyID, lDomainID, sName);
ALTER TABLE tblPWOPosition ADD PRIMARY KEY (lID),
  ADD CONSTRAINT U_Pos UNIQUE (lCompanyID, lDomainID, sName);
ALTER TABLE tblPWOSecurity ADD PRIMARY KEY (lID),
  ADD CONSTRAINT U_Security UNIQUE (lCompanyID, lDomainID, sName);
-- ixPosInDept (column order fixed: inserted without a column list)
CREATE TABLE tblPWOPositionUser (
  lID bigint PRIMARY KEY, lCompanyID bigint NOT NULL,
  lDomainID bigint NOT NULL, sName varchar(255) NOT NULL CHECK (sName <> ''),
  sDisplayName varchar(255), sDescription varchar(255),
  lPositionID bigint NOT NULL,
  lDepartmentID bigint NOT NULL,
  CONSTRAINT U_PosUser UNIQUE (lPositionID, lDepartmentID, sName)
);
-- ixPosDeptInProj
CREATE TABLE tblPWOPosDeptProj (
  lID bigint PRIMARY KEY, lCompanyID bigint NOT NULL,
  lDomainID bigint NOT NULL, sName varchar(255) NOT NULL CHECK (sName <> ''),
  sDisplayName varchar(255), sDescription varchar(255),
  lProjectID bigint NOT NULL,
  CONSTRAINT U_PosDepProj UNIQUE (lProjectID, sName)
);

-- Sessions of the session-token checker; the group rows go with their session
CREATE TABLE tblPWOSession (
  sSessionId varchar(255) PRIMARY KEY, sClientele varchar(255), sDomain varchar(255),
  sName varchar(255), lId bigint, sLocale varchar(64), lExpirationTime bigint,
  lInvalidationTime bigint, bIsRestricted boolean, sRepClientele varchar(255),
  sRepDomain varchar(255), sRepName varchar(255), lRepId bigint
);
CREATE INDEX I_SESSION_LEXPIRATIONTIME ON tblPWOSession (lExpirationTime);
CREATE INDEX I_SESSION_LID ON tblPWOSession (lId);
CREATE TABLE tblPWOSessionGroups (
  sSessionId varchar(255) NOT NULL REFERENCES tblPWOSession (sSessionId) ON DELETE CASCADE,
  lGroupId   bigint       NOT NULL
);
CREATE TABLE tblPWOSessionRepGroups (
  sSessionId varchar(255) NOT NULL REFERENCES tblPWOSession (sSessionId) ON DELETE CASCADE,
  lGroupId   bigint       NOT NULL
);
CREATE INDEX I_SESSIONGROUPS_ID ON tblPWOSessionGroups (sSessionId);
CREATE INDEX I_SESSIONREPGROUPS_ID ON tblPWOSessionRepGroups (sSessionId);

-- Cluster: change counter, change log (column order fixed) and the nodes' dispatcher URLs
CREATE TABLE changeCounter (sCounterName varchar(32) PRIMARY KEY, lChangeNumber bigint NOT NULL);
CREATE TABLE changeLog (
  lChangeNumber bigint NOT NULL, sChangeNode varchar(255), sChangeType varchar(32),
  sClientele varchar(255), sDomain varchar(255), sName varchar(255), sType varchar(64),
  sId varchar(255)
);
CREATE INDEX I_CHANGELOG_NUMBER ON changeLog (lChangeNumber);
CREATE TABLE connectStrings (sConnectString varchar(1024) PRIMARY KEY);
