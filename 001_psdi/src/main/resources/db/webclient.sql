-- Tables, metadata and first data of the webclient area (run after schema.sql and configure.sql).
-- The applications the web client opens (MAXAPPS), their menus (MAXMENU), the rights of the
-- administrators in them (APPLICATIONAUTH), saved queries (QUERY), the people application's
-- supervisor hierarchy, birth date and last contact on PERSON, and the texts of the web client's messages.

CREATE TABLE IF NOT EXISTS MAXAPPS (APP VARCHAR2(10));
ALTER TABLE MAXAPPS ADD COLUMN IF NOT EXISTS APP VARCHAR2(10);
ALTER TABLE MAXAPPS ADD COLUMN IF NOT EXISTS DESCRIPTION VARCHAR2(100);
ALTER TABLE MAXAPPS ADD COLUMN IF NOT EXISTS MAINTBNAME VARCHAR2(30);
ALTER TABLE MAXAPPS ADD COLUMN IF NOT EXISTS IMAGE VARCHAR2(100);
CREATE TABLE IF NOT EXISTS MAXMENU (MENUTYPE VARCHAR2(10));
ALTER TABLE MAXMENU ADD COLUMN IF NOT EXISTS MENUTYPE VARCHAR2(10);
ALTER TABLE MAXMENU ADD COLUMN IF NOT EXISTS MODULEAPP VARCHAR2(10);
ALTER TABLE MAXMENU ADD COLUMN IF NOT EXISTS POSITION INTEGER;
ALTER TABLE MAXMENU ADD COLUMN IF NOT EXISTS SUBPOSITION INTEGER;
ALTER TABLE MAXMENU ADD COLUMN IF NOT EXISTS ELEMENTTYPE VARCHAR2(10);
ALTER TABLE MAXMENU ADD COLUMN IF NOT EXISTS KEYVALUE VARCHAR2(30);
ALTER TABLE MAXMENU ADD COLUMN IF NOT EXISTS HEADERDESCRIPTION VARCHAR2(100);
CREATE SEQUENCE IF NOT EXISTS QUERYSEQ;
CREATE TABLE IF NOT EXISTS QUERY (QUERYID BIGINT);
ALTER TABLE QUERY ADD COLUMN IF NOT EXISTS QUERYID BIGINT;
ALTER TABLE QUERY ADD COLUMN IF NOT EXISTS APP VARCHAR2(10);
ALTER TABLE QUERY ADD COLUMN IF NOT EXISTS CLAUSENAME VARCHAR2(40);
ALTER TABLE QUERY ADD COLUMN IF NOT EXISTS OWNER VARCHAR2(30);
ALTER TABLE QUERY ADD COLUMN IF NOT EXISTS DESCRIPTION VARCHAR2(100);
ALTER TABLE QUERY ADD COLUMN IF NOT EXISTS CLAUSE VARCHAR2(4000);
ALTER TABLE QUERY ADD COLUMN IF NOT EXISTS ISPUBLIC INTEGER DEFAULT 0;

MERGE INTO MAXAPPS (APP, DESCRIPTION, MAINTBNAME) KEY (APP) VALUES ('PERSON', 'People', 'PERSON'),
	('STARTCNTR', 'Start Center', 'SCCONFIG'), ('FACONFIG', 'Favorite Applications Setup', 'LAYOUT'),
	('SCCONFIG', 'Start Center Setup', 'SCCONFIG');
MERGE INTO MAXMENU (MENUTYPE, MODULEAPP, POSITION, SUBPOSITION, ELEMENTTYPE, KEYVALUE, HEADERDESCRIPTION)
	KEY (MENUTYPE, MODULEAPP, KEYVALUE) VALUES
	('APPMENU', 'PERSON', 10, 0, 'OPTION', 'CHANGESUP', 'Change Supervisor'),
	('APPMENU', 'PERSON', 20, 0, 'OPTION', 'SAVE', 'Save Person');
MERGE INTO APPLICATIONAUTH (GROUPNAME, APP, OPTIONNAME) KEY (GROUPNAME, APP, OPTIONNAME) VALUES
	('MAXADMIN', 'PERSON', 'READ'), ('MAXADMIN', 'PERSON', 'SAVE'), ('MAXADMIN', 'PERSON', 'INSERT'),
	('MAXADMIN', 'PERSON', 'DELETE'), ('MAXADMIN', 'PERSON', 'CHANGESUP'), ('MAXADMIN', 'STARTCNTR', 'READ'),
	('MAXADMIN', 'STARTCNTR', 'SAVE'), ('MAXADMIN', 'FACONFIG', 'READ'), ('MAXADMIN', 'FACONFIG', 'SAVE'),
	('MAXADMIN', 'SCCONFIG', 'READ'), ('MAXADMIN', 'SCCONFIG', 'SAVE'), ('MAXADMIN', 'ACTIONSCFG', 'READ'),
	('MAXADMIN', 'RSCONFIG', 'READ'), ('MAXADMIN', 'BBOARD', 'READ');
INSERT INTO QUERY (QUERYID, APP, CLAUSENAME, OWNER, DESCRIPTION, CLAUSE, ISPUBLIC)
	SELECT NEXT VALUE FOR QUERYSEQ, 'PERSON', 'ACTIVEPEOPLE', 'MAXADMIN', 'Active people', 'status = ''ACTIVE''', 1 FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM QUERY WHERE APP = 'PERSON' AND CLAUSENAME = 'ACTIVEPEOPLE');

-- ---------------------------------------------------------------- signature options of the applications
CREATE SEQUENCE IF NOT EXISTS SIGOPTIONSEQ;
CREATE TABLE IF NOT EXISTS SIGOPTION (APP VARCHAR2(10) NOT NULL, OPTIONNAME VARCHAR2(25) NOT NULL, DESCRIPTION VARCHAR2(100),
	ESIGENABLED INTEGER DEFAULT 0, SIGOPTIONID BIGINT PRIMARY KEY);
MERGE INTO MAXSEQUENCE (TBNAME, NAME, SEQUENCENAME) KEY (TBNAME, NAME) VALUES ('SIGOPTION', 'SIGOPTIONID', 'SIGOPTIONSEQ');
MERGE INTO MAXTABLE (TABLENAME, UNIQUECOLUMNNAME) KEY (TABLENAME) VALUES ('SIGOPTION', 'SIGOPTIONID');
MERGE INTO MAXOBJECT (OBJECTNAME, CLASSNAME, ENTITYNAME, DESCRIPTION) KEY (OBJECTNAME) VALUES
	('SIGOPTION', 'psdi.app.signature.SigOption$Set', 'SIGOPTION', 'Signature options of the applications');
MERGE INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, REQUIRED, PERSISTENT, DEFAULTVALUE, TITLE)
	KEY (OBJECTNAME, ATTRIBUTENAME) VALUES
	('SIGOPTION', 'APP', 1, 'UPPER', 10, 1, 1, null, 'Application'),
	('SIGOPTION', 'OPTIONNAME', 2, 'UPPER', 25, 1, 1, null, 'Option'),
	('SIGOPTION', 'DESCRIPTION', 3, 'ALN', 100, 0, 1, null, 'Description'),
	('SIGOPTION', 'ESIGENABLED', 4, 'YORN', 1, 1, 1, '0', 'E-signature'),
	('SIGOPTION', 'SIGOPTIONID', 5, 'BIGINT', 19, 1, 1, null, 'Option ID');
INSERT INTO SIGOPTION (APP, OPTIONNAME, DESCRIPTION, SIGOPTIONID)
	SELECT V.APP, V.OPTIONNAME, V.DESCRIPTION, NEXT VALUE FOR SIGOPTIONSEQ FROM (VALUES
	('PERSON', 'READ', 'Open the application'), ('PERSON', 'SAVE', 'Save'), ('PERSON', 'INSERT', 'New record'),
	('PERSON', 'DELETE', 'Delete'), ('PERSON', 'CHANGESUP', 'Change the supervisor'), ('FACONFIG', 'SAVE', 'Save'))
	V (APP, OPTIONNAME, DESCRIPTION)
	WHERE NOT EXISTS (SELECT 1 FROM SIGOPTION S WHERE S.APP = V.APP AND S.OPTIONNAME = V.OPTIONNAME);

-- ---------------------------------------------------------------- people: supervisor, birth date, last contact
ALTER TABLE PERSON ADD COLUMN IF NOT EXISTS SUPERVISOR VARCHAR2(30);
ALTER TABLE PERSON ADD COLUMN IF NOT EXISTS BIRTHDATE DATE;
ALTER TABLE PERSON ADD COLUMN IF NOT EXISTS LASTCONTACT TIMESTAMP;
MERGE INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, REQUIRED, PERSISTENT, DOMAINID, TITLE)
	KEY (OBJECTNAME, ATTRIBUTENAME) VALUES
	('PERSON', 'SUPERVISOR', 7, 'UPPER', 30, 0, 1, 'PERSONSUPER', 'Supervisor'),
	('PERSON', 'BIRTHDATE', 8, 'DATE', 0, 0, 1, null, 'Birth Date'),
	('PERSON', 'LASTCONTACT', 9, 'DATETIME', 0, 0, 1, null, 'Last Contact');
MERGE INTO MAXDOMAIN (DOMAINID, DOMAINTYPE, MAXTYPE, LENGTH) KEY (DOMAINID) VALUES ('PERSONSUPER', 'TABLE', 'UPPER', 30);
MERGE INTO MAXTABLEDOMAIN (DOMAINID, OBJECTNAME, VALIDTNWHERECLAUSE, LISTWHERECLAUSE) KEY (DOMAINID) VALUES
	('PERSONSUPER', 'PERSON', 'personid = :supervisor', 'status = ''ACTIVE''');
MERGE INTO MAXRELATIONSHIP (PARENT, NAME, CHILD, WHERECLAUSE) KEY (PARENT, NAME) VALUES
	('PERSON', 'SUBORDINATES', 'PERSON', 'supervisor = :personid');

INSERT INTO PERSON (PERSONID, DISPLAYNAME, STATUS, PRIMARYPHONE, SUPERVISOR, PERSONUID)
	SELECT V.PERSONID, V.DISPLAYNAME, 'ACTIVE', V.PHONE, V.SUPERVISOR, NEXT VALUE FOR PERSONSEQ FROM (VALUES
	('ABAKER', 'Anna Baker', '555-0103', 'JSMITH'), ('CDAVIS', 'Carl Davis', '555-0104', 'JSMITH'),
	('EFOX', 'Emma Fox', '555-0105', 'ABAKER')) V (PERSONID, DISPLAYNAME, PHONE, SUPERVISOR)
	WHERE NOT EXISTS (SELECT 1 FROM PERSON P WHERE P.PERSONID = V.PERSONID);
INSERT INTO PHONE (PERSONID, PHONENUM, TYPE, ISPRIMARY, PHONEID)
	SELECT 'JSMITH', '555-0101', 'WORK', 1, NEXT VALUE FOR PHONESEQ FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM PHONE WHERE PERSONID = 'JSMITH');

-- ---------------------------------------------------------------- the administrators' start center
-- Favorite applications in the left column, quick insert in the right one (LAYOUT rows of the
-- start center, tables of the start center area).
INSERT INTO SCCONFIG (SCCONFIGID, USERID, GROUPNAME, DESCRIPTION, LAYOUT, ISDEFAULT, DISPLAY)
	SELECT NEXT VALUE FOR SCCONFIGSEQ, 'MAXADMIN', 'MAXADMIN', 'Administration', 'EQ', 1, 1 FROM DUAL
	WHERE NOT EXISTS (SELECT 1 FROM SCCONFIG WHERE USERID = 'MAXADMIN');
INSERT INTO LAYOUT (LAYOUTID, SCCONFIGID, PORTLETID, DESCRIPTION, ORDERNUM, COLUMNNUM, MINORMAX, SHOWCHART, ROWSTODISPLAY)
	SELECT NEXT VALUE FOR LAYOUTSEQ, C.SCCONFIGID, V.PORTLETID, V.DESCRIPTION, 1, V.COLUMNNUM, 1, 0, 5
	FROM SCCONFIG C, (VALUES ('FACONFIG', 'Favorite Applications', 0), ('ACTIONSCFG', 'Quick Insert', 1))
	V (PORTLETID, DESCRIPTION, COLUMNNUM)
	WHERE C.USERID = 'MAXADMIN' AND NOT EXISTS (SELECT 1 FROM LAYOUT L WHERE L.SCCONFIGID = C.SCCONFIGID);
INSERT INTO FACONFIG (FACONFIGID, LAYOUTID, APP, ORDERNUM)
	SELECT NEXT VALUE FOR FACONFIGSEQ, L.LAYOUTID, 'PERSON', 1 FROM LAYOUT L, SCCONFIG C
	WHERE L.SCCONFIGID = C.SCCONFIGID AND C.USERID = 'MAXADMIN' AND L.PORTLETID = 'FACONFIG'
	AND NOT EXISTS (SELECT 1 FROM FACONFIG F WHERE F.LAYOUTID = L.LAYOUTID);
INSERT INTO ACTIONSCFG (ACTIONSCFGID, LAYOUTID, APP, OPTIONNAME, DESCRIPTION, ORDERNUM)
	SELECT NEXT VALUE FOR ACTIONSCFGSEQ, L.LAYOUTID, 'PERSON', 'INSERT', 'New Person', 1 FROM LAYOUT L, SCCONFIG C
	WHERE L.SCCONFIGID = C.SCCONFIGID AND C.USERID = 'MAXADMIN' AND L.PORTLETID = 'ACTIONSCFG'
	AND NOT EXISTS (SELECT 1 FROM ACTIONSCFG A WHERE A.LAYOUTID = L.LAYOUTID);

-- ---------------------------------------------------------------- messages of the web client
MERGE INTO MAXMESSAGES (MSGGROUP, MSGKEY, VALUE) KEY (MSGGROUP, MSGKEY) VALUES
	('access', 'noappaccess', 'You may not open the application {0}.'),
	('system', 'noapp', 'There is no application {0}.'),
	('system', 'norecords', 'No records were found.'),
	('system', 'unknownerror', 'An error occurred: {0}'),
	('system', 'noquery', 'There is no saved query {0}.'),
	('jspmessages', 'ALL_RECORDS', 'All Records'),
	('jspmessages', 'ALL_BOOKMARKS', 'All Bookmarks'),
	('jspmessages', 'norecordsselected', 'Select the records first.'),
	('jspmessages', 'fieldreadonly', 'The field {0} is read only.'),
	('jspmessages', 'savecontinue', 'Do you want to save your changes first?'),
	('jspmessages', 'table_cannotadd', 'No row can be added here.'),
	('jspmessages', 'table_cancelsort', 'Save or cancel your changes before sorting.'),
	('jspmessages', 'table_cannotfilter', 'Save or cancel your changes before filtering.'),
	('jspmessages', 'table_cannotclear', 'Save or cancel your changes before clearing the filter.'),
	('jspmessages', 'cancelactionsave', 'Save or cancel your changes first.'),
	('jspmessages', 'selecttimepart', 'Select the part of the time to change first.'),
	('wallcalendar', 'currentdate', 'Today is {0}'),
	('wallcalendar', 'hours', '{0} hours'),
	('wallcalendar', 'invalidyear', '{0} is not a valid year.'),
	('startcntr', 'deleteportlet', 'Do you want to remove this portlet from your start center?'),
	('startcntr', 'changecontentlbl', 'Change Content'),
	('startcntr', 'displaystngslbl', 'Display Settings'),
	('startcntr', 'createtemplatelbl', 'Create Template'),
	('startcntr', 'modifytemplatelbl', 'Modify Template'),
	('startcntr', 'updatesclbl', 'Update Start Center'),
	('startcntr', 'noportlets', 'No portlets are shown; edit the start center to add some.'),
	('startcntr', 'nosc', 'There is no start center for you yet.'),
	('startcntr', 'scnotconfigured', 'This start center has no portlets yet; use Change Content to add some.'),
	('startcntr', 'sctemplatenotconfigured', 'This start center template has no portlets yet; use Change Content to add some.'),
	('startcntr', 'scnoaccess', 'You may not use any portlet of this start center.');

-- ---------------------------------------------------------------- web client applications
-- Tickets taken over, created from one another and timed (incidents and problems share the TICKET
-- table and the attributes of SR), labor timers (LABTRANS), solutions, ticket templates bound to
-- their class, the use of classifications with objects and their ancestors, the ad-hoc report being
-- put together (USERREPORT, not stored), the collection a dialog adds CIs to, the children of a work
-- order that are no tasks, and the applications with their menu actions.
ALTER TABLE TICKET ADD COLUMN IF NOT EXISTS ORIGRECORDID VARCHAR2(10);
ALTER TABLE TICKET ADD COLUMN IF NOT EXISTS ORIGRECORDCLASS VARCHAR2(16);
ALTER TABLE TICKET ADD COLUMN IF NOT EXISTS HISTORYFLAG INTEGER DEFAULT 0;
ALTER TABLE TICKET ADD COLUMN IF NOT EXISTS SOLUTION VARCHAR2(8);
ALTER TABLE TICKET ADD COLUMN IF NOT EXISTS ISGLOBAL INTEGER DEFAULT 0;
MERGE INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, REQUIRED, PERSISTENT, DEFAULTVALUE, TITLE)
	KEY (OBJECTNAME, ATTRIBUTENAME) VALUES
	('SR', 'ORIGRECORDID', 60, 'UPPER', 10, 0, 1, null, 'Originating Record'),
	('SR', 'ORIGRECORDCLASS', 61, 'UPPER', 16, 0, 1, null, 'Originating Class'),
	('SR', 'HISTORYFLAG', 62, 'YORN', 1, 1, 1, '0', 'History'),
	('SR', 'SOLUTION', 63, 'UPPER', 8, 0, 1, null, 'Solution'),
	('SR', 'ISGLOBAL', 64, 'YORN', 1, 1, 1, '0', 'Global');
MERGE INTO MAXRELATIONSHIP (PARENT, NAME, CHILD, WHERECLAUSE) KEY (PARENT, NAME) VALUES
	('SR', 'SIMILARTKT', 'SR', 'description = :description and ticketid <> :ticketid'),
	('SR', 'LABTRANS', 'LABTRANS', 'ticketid = :ticketid and ticketclass = :class');
MERGE INTO MAXOBJECT (OBJECTNAME, CLASSNAME, ENTITYNAME, SERVICENAME, PERSISTENT, DESCRIPTION) KEY (OBJECTNAME) VALUES
	('INCIDENT', 'psdi.app.ticket.Incident$Set', 'TICKET', null, 1, 'Incidents'),
	('PROBLEM', 'psdi.app.ticket.Problem$Set', 'TICKET', null, 1, 'Problems'),
	('TKTEMPLATE', 'psdi.app.ticket.TKTemplate$Set', 'TKTEMPLATE', null, 1, 'Ticket templates');
INSERT INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, REQUIRED, PERSISTENT, PRIMARYKEYCOLSEQ,
	DEFAULTVALUE, DOMAINID, CLASSNAME, AUTOKEYNAME, ISLDOWNER, TITLE)
	SELECT O.OBJECTNAME, A.ATTRIBUTENAME, A.ATTRIBUTENO, A.MAXTYPE, A.LENGTH, A.REQUIRED, A.PERSISTENT, A.PRIMARYKEYCOLSEQ,
	A.DEFAULTVALUE, A.DOMAINID, A.CLASSNAME, A.AUTOKEYNAME, A.ISLDOWNER, A.TITLE
	FROM MAXATTRIBUTE A, (VALUES ('INCIDENT'), ('PROBLEM')) O (OBJECTNAME)
	WHERE A.OBJECTNAME = 'SR' AND NOT EXISTS (SELECT 1 FROM MAXATTRIBUTE B WHERE B.OBJECTNAME = O.OBJECTNAME AND B.ATTRIBUTENAME = A.ATTRIBUTENAME);
INSERT INTO MAXRELATIONSHIP (PARENT, NAME, CHILD, WHERECLAUSE)
	SELECT O.OBJECTNAME, R.NAME, R.CHILD, R.WHERECLAUSE FROM MAXRELATIONSHIP R, (VALUES ('INCIDENT'), ('PROBLEM')) O (OBJECTNAME)
	WHERE R.PARENT = 'SR' AND NOT EXISTS (SELECT 1 FROM MAXRELATIONSHIP S WHERE S.PARENT = O.OBJECTNAME AND S.NAME = R.NAME);

CREATE SEQUENCE IF NOT EXISTS LABTRANSSEQ;
CREATE TABLE IF NOT EXISTS LABTRANS (LABTRANSID BIGINT);
ALTER TABLE LABTRANS ADD COLUMN IF NOT EXISTS REFWO VARCHAR2(10);
ALTER TABLE LABTRANS ADD COLUMN IF NOT EXISTS TICKETID VARCHAR2(10);
ALTER TABLE LABTRANS ADD COLUMN IF NOT EXISTS TICKETCLASS VARCHAR2(16);
ALTER TABLE LABTRANS ADD COLUMN IF NOT EXISTS SITEID VARCHAR2(8);
ALTER TABLE LABTRANS ADD COLUMN IF NOT EXISTS LABORCODE VARCHAR2(30);
ALTER TABLE LABTRANS ADD COLUMN IF NOT EXISTS STARTDATE TIMESTAMP;
ALTER TABLE LABTRANS ADD COLUMN IF NOT EXISTS FINISHDATE TIMESTAMP;
ALTER TABLE LABTRANS ADD COLUMN IF NOT EXISTS REGULARHRS NUMBER(15,4);
ALTER TABLE LABTRANS ADD COLUMN IF NOT EXISTS TIMERSTATUS VARCHAR2(10);
ALTER TABLE LABTRANS ADD COLUMN IF NOT EXISTS MEMO VARCHAR2(50);
CREATE SEQUENCE IF NOT EXISTS SOLUTIONSEQ;
CREATE TABLE IF NOT EXISTS SOLUTION (SOLUTIONID BIGINT);
ALTER TABLE SOLUTION ADD COLUMN IF NOT EXISTS SOLUTION VARCHAR2(8);
ALTER TABLE SOLUTION ADD COLUMN IF NOT EXISTS DESCRIPTION VARCHAR2(100);
CREATE SEQUENCE IF NOT EXISTS CLASSUSEWITHSEQ;
CREATE TABLE IF NOT EXISTS CLASSUSEWITH (CLASSUSEWITHID BIGINT);
ALTER TABLE CLASSUSEWITH ADD COLUMN IF NOT EXISTS CLASSSTRUCTUREID VARCHAR2(20);
ALTER TABLE CLASSUSEWITH ADD COLUMN IF NOT EXISTS OBJECTNAME VARCHAR2(30);
CREATE SEQUENCE IF NOT EXISTS CLASSANCESTORSEQ;
CREATE TABLE IF NOT EXISTS CLASSANCESTOR (CLASSANCESTORID BIGINT);
ALTER TABLE CLASSANCESTOR ADD COLUMN IF NOT EXISTS CLASSSTRUCTUREID VARCHAR2(20);
ALTER TABLE CLASSANCESTOR ADD COLUMN IF NOT EXISTS ANCESTOR VARCHAR2(20);
MERGE INTO MAXSEQUENCE (TBNAME, NAME, SEQUENCENAME) KEY (TBNAME, NAME) VALUES ('LABTRANS', 'LABTRANSID', 'LABTRANSSEQ'),
	('SOLUTION', 'SOLUTIONID', 'SOLUTIONSEQ'), ('CLASSUSEWITH', 'CLASSUSEWITHID', 'CLASSUSEWITHSEQ'),
	('CLASSANCESTOR', 'CLASSANCESTORID', 'CLASSANCESTORSEQ');
MERGE INTO MAXTABLE (TABLENAME, UNIQUECOLUMNNAME) KEY (TABLENAME) VALUES ('LABTRANS', 'LABTRANSID'), ('SOLUTION', 'SOLUTIONID'),
	('CLASSUSEWITH', 'CLASSUSEWITHID'), ('CLASSANCESTOR', 'CLASSANCESTORID');
MERGE INTO AUTOKEY (AUTOKEYNAME, SEED) KEY (AUTOKEYNAME) VALUES ('SOLUTION', 1001);
MERGE INTO MAXOBJECT (OBJECTNAME, CLASSNAME, ENTITYNAME, SERVICENAME, PERSISTENT, DESCRIPTION) KEY (OBJECTNAME) VALUES
	('LABTRANS', null, 'LABTRANS', null, 1, 'Labor transactions'),
	('SOLUTION', null, 'SOLUTION', null, 1, 'Solutions'),
	('CLASSUSEWITH', null, 'CLASSUSEWITH', null, 1, 'Objects a classification is used with'),
	('CLASSANCESTOR', null, 'CLASSANCESTOR', null, 1, 'Ancestors of a classification'),
	('USERREPORT', 'psdi.app.report.virtual.UserReport$Set', null, null, 0, 'Ad-hoc report'),
	('USERREPORTFIELD', 'psdi.mbo.NonPersistentMboSet', null, null, 0, 'Field of an ad-hoc report'),
	('CICOLLECT', 'psdi.mbo.NonPersistentMboSet', null, null, 0, 'Collection to add CIs to'),
	('ALNDOMAIN', null, 'ALNDOMAIN', null, 1, 'Values of the ALN value lists');
ALTER TABLE MAXAPPS ADD COLUMN IF NOT EXISTS REPORTOBJECT VARCHAR2(30);
ALTER TABLE MAXAPPS ADD COLUMN IF NOT EXISTS ORIGINALAPP VARCHAR2(10);
MERGE INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, REQUIRED, PERSISTENT, DEFAULTVALUE, AUTOKEYNAME, TITLE)
	KEY (OBJECTNAME, ATTRIBUTENAME) VALUES
	('LABTRANS', 'REFWO', 1, 'UPPER', 10, 0, 1, null, null, 'Work Order'),
	('LABTRANS', 'TICKETID', 2, 'UPPER', 10, 0, 1, null, null, 'Ticket'),
	('LABTRANS', 'TICKETCLASS', 3, 'UPPER', 16, 0, 1, null, null, 'Ticket Class'),
	('LABTRANS', 'SITEID', 4, 'UPPER', 8, 0, 1, null, null, 'Site'),
	('LABTRANS', 'LABORCODE', 5, 'UPPER', 30, 0, 1, null, null, 'Labor'),
	('LABTRANS', 'STARTDATE', 6, 'DATETIME', 0, 0, 1, null, null, 'Start'),
	('LABTRANS', 'FINISHDATE', 7, 'DATETIME', 0, 0, 1, null, null, 'Finish'),
	('LABTRANS', 'REGULARHRS', 8, 'DECIMAL', 15, 0, 1, null, null, 'Hours'),
	('LABTRANS', 'TIMERSTATUS', 9, 'UPPER', 10, 0, 1, null, null, 'Timer Status'),
	('LABTRANS', 'MEMO', 10, 'ALN', 50, 0, 1, null, null, 'Memo'),
	('LABTRANS', 'LABTRANSID', 11, 'BIGINT', 19, 1, 1, null, null, 'Labor Transaction'),
	('SOLUTION', 'SOLUTION', 1, 'UPPER', 8, 1, 1, '&AUTOKEY&', 'SOLUTION', 'Solution'),
	('SOLUTION', 'DESCRIPTION', 2, 'ALN', 100, 0, 1, null, null, 'Description'),
	('SOLUTION', 'SOLUTIONID', 3, 'BIGINT', 19, 1, 1, null, null, 'Solution ID'),
	('CLASSUSEWITH', 'CLASSSTRUCTUREID', 1, 'UPPER', 20, 1, 1, null, null, 'Classification'),
	('CLASSUSEWITH', 'OBJECTNAME', 2, 'UPPER', 30, 1, 1, null, null, 'Object'),
	('CLASSUSEWITH', 'CLASSUSEWITHID', 3, 'BIGINT', 19, 1, 1, null, null, 'Use With ID'),
	('CLASSANCESTOR', 'CLASSSTRUCTUREID', 1, 'UPPER', 20, 1, 1, null, null, 'Classification'),
	('CLASSANCESTOR', 'ANCESTOR', 2, 'UPPER', 20, 1, 1, null, null, 'Ancestor'),
	('CLASSANCESTOR', 'CLASSANCESTORID', 3, 'BIGINT', 19, 1, 1, null, null, 'Ancestor ID'),
	('USERREPORT', 'APPNAME', 1, 'UPPER', 10, 0, 0, null, null, 'Application'),
	('USERREPORT', 'OBJECTNAME', 2, 'UPPER', 30, 0, 0, null, null, 'Object'),
	('USERREPORT', 'REPORTOBJECT', 3, 'UPPER', 30, 0, 0, null, null, 'Report Object'),
	('USERREPORT', 'APPDESCRIPTION', 4, 'ALN', 100, 0, 0, null, null, 'Application Description'),
	('USERREPORT', 'DESCRIPTION', 5, 'ALN', 100, 0, 0, null, null, 'Title'),
	('USERREPORT', 'REPORTNAME', 6, 'ALN', 100, 0, 0, null, null, 'Report Name'),
	('USERREPORT', 'WHERECLAUSE', 7, 'ALN', 4000, 0, 0, null, null, 'Where'),
	('USERREPORT', 'SAVEREPORT', 8, 'YORN', 1, 0, 0, '0', null, 'Save the Report'),
	('USERREPORT', 'CLOSEWINDOW', 9, 'YORN', 1, 0, 0, '0', null, 'Close the Window'),
	('USERREPORTFIELD', 'ATTRIBUTENAME', 1, 'UPPER', 50, 0, 0, null, null, 'Field'),
	('USERREPORTFIELD', 'TITLE', 2, 'ALN', 80, 0, 0, null, null, 'Title'),
	('USERREPORTFIELD', 'SEQUENCE', 3, 'INTEGER', 12, 0, 0, null, null, 'Order'),
	('USERREPORTFIELD', 'GROUPBY', 4, 'YORN', 1, 0, 0, '0', null, 'Group'),
	('USERREPORTFIELD', 'SORTBY', 5, 'YORN', 1, 0, 0, '0', null, 'Sort'),
	('CICOLLECT', 'COLLECTIONNUM', 1, 'UPPER', 8, 0, 0, null, null, 'Collection'),
	('ALNDOMAIN', 'DOMAINID', 1, 'UPPER', 18, 1, 1, null, null, 'Domain'),
	('ALNDOMAIN', 'VALUE', 2, 'ALN', 254, 1, 1, null, null, 'Value'),
	('ALNDOMAIN', 'DESCRIPTION', 3, 'ALN', 100, 0, 1, null, null, 'Description'),
	('MAXAPPS', 'REPORTOBJECT', 10, 'UPPER', 30, 0, 1, null, null, 'Report Object'),
	('MAXAPPS', 'ORIGINALAPP', 11, 'UPPER', 10, 0, 1, null, null, 'Original Application');
MERGE INTO MAXRELATIONSHIP (PARENT, NAME, CHILD, WHERECLAUSE) KEY (PARENT, NAME) VALUES
	('WORKORDER', 'CHILDNOTASK', 'WORKORDER', 'parent = :wonum and siteid = :siteid and istask = 0'),
	('USERREPORT', 'AVAILABLEFIELDS', 'USERREPORTFIELD', '1=0'),
	('USERREPORT', 'SELECTEDFIELDS', 'USERREPORTFIELD', '1=0'),
	('USERREPORT', 'REPORTPARAMETER', 'REPORTSCHED', 'reportname = :reportname');

MERGE INTO MAXAPPS (APP, DESCRIPTION, MAINTBNAME) KEY (APP) VALUES ('SR', 'Service Requests', 'TICKET'),
	('WOTRACK', 'Work Order Tracking', 'WORKORDER'), ('CI', 'Configuration Items', 'CI');
MERGE INTO MAXMENU (MENUTYPE, MODULEAPP, POSITION, SUBPOSITION, ELEMENTTYPE, KEYVALUE, HEADERDESCRIPTION)
	KEY (MENUTYPE, MODULEAPP, KEYVALUE) VALUES
	('APPMENU', 'SR', 10, 0, 'OPTION', 'OWNERSHIP', 'Take Ownership'),
	('APPMENU', 'SR', 20, 0, 'OPTION', 'CREATEINC', 'Create Incident'),
	('APPMENU', 'SR', 30, 0, 'OPTION', 'CREATEWO', 'Create Work Order'),
	('APPMENU', 'SR', 40, 0, 'OPTION', 'STARTTIMER', 'Start Timer'),
	('APPMENU', 'SR', 50, 0, 'OPTION', 'STOPTIMER', 'Stop Timer'),
	('APPMENU', 'SR', 60, 0, 'OPTION', 'TEMPLATE', 'Apply Template'),
	('APPMENU', 'SR', 70, 0, 'OPTION', 'INSERT', 'New Service Request'),
	('APPMENU', 'SR', 80, 0, 'OPTION', 'CREATESR', 'Create Service Request'),
	('APPMENU', 'SR', 90, 0, 'OPTION', 'CREATEPROB', 'Create Problem'),
	('APPMENU', 'SR', 100, 0, 'OPTION', 'CREATECHNG', 'Create Change'),
	('APPMENU', 'SR', 110, 0, 'OPTION', 'CREATEREL', 'Create Release'),
	('APPMENU', 'SR', 120, 0, 'OPTION', 'CREATESOL', 'Create Solution'),
	('APPMENU', 'SR', 130, 0, 'OPTION', 'VIEWCOSTS', 'View Costs'),
	('APPMENU', 'SR', 140, 0, 'OPTION', 'EDITHIST', 'Edit History Record'),
	('APPMENU', 'SR', 150, 0, 'OPTION', 'DUPLICATE', 'Duplicate Service Request'),
	('APPMENU', 'SR', 160, 0, 'OPTION', 'SIMILARTKT', 'Similar Tickets'),
	('APPMENU', 'SR', 170, 0, 'OPTION', 'OWNER', 'Select Owner'),
	('APPMENU', 'WOTRACK', 10, 0, 'OPTION', 'OWNERSHIP', 'Take Ownership'),
	('APPMENU', 'WOTRACK', 20, 0, 'OPTION', 'DELETE', 'Delete Work Order'),
	('APPMENU', 'WOTRACK', 30, 0, 'OPTION', 'CREATEREPT', 'Create Report'),
	('APPMENU', 'WOTRACK', 40, 0, 'OPTION', 'RUNREPORTS', 'Run Reports'),
	('APPMENU', 'WOTRACK', 50, 0, 'OPTION', 'DUPLICATE', 'Duplicate Work Order'),
	('APPMENU', 'WOTRACK', 60, 0, 'OPTION', 'createWorkorder', 'Create Follow-up Work Order'),
	('APPMENU', 'WOTRACK', 70, 0, 'OPTION', 'REMOVEWP', 'Remove Job Plan'),
	('APPMENU', 'WOTRACK', 80, 0, 'OPTION', 'REMOVESP', 'Remove Safety Plan'),
	('APPMENU', 'WOTRACK', 90, 0, 'OPTION', 'NEWWRKPKG', 'New Work Package'),
	('APPMENU', 'WOTRACK', 100, 0, 'OPTION', 'METERREAD', 'Enter Meter Readings'),
	('APPMENU', 'WOTRACK', 110, 0, 'OPTION', 'REPDOWN', 'Report Downtime'),
	('APPMENU', 'WOTRACK', 120, 0, 'OPTION', 'EDITHIST', 'Edit History Work Order'),
	('APPMENU', 'WOTRACK', 130, 0, 'OPTION', 'STARTTIMER', 'Start Timer'),
	('APPMENU', 'WOTRACK', 140, 0, 'OPTION', 'STOPTIMER', 'Stop Timer'),
	('APPMENU', 'WOTRACK', 150, 0, 'OPTION', 'MASSMOVE', 'Move to Location'),
	('APPMENU', 'WOTRACK', 160, 0, 'OPTION', 'ASGNEWPRNT', 'Assign New Parent'),
	('APPMENU', 'WOTRACK', 170, 0, 'OPTION', 'CREATECOMM', 'Create Communication'),
	('APPMENU', 'CI', 10, 0, 'OPTION', 'ACICOLLECT', 'Add to Collection');
INSERT INTO APPLICATIONAUTH (GROUPNAME, APP, OPTIONNAME)
	SELECT 'MAXADMIN', V.APP, V.OPTIONNAME FROM (VALUES ('SR', 'READ'), ('SR', 'SAVE'), ('SR', 'INSERT'), ('SR', 'OWNERSHIP'),
	('SR', 'CREATESR'), ('SR', 'CREATEPROB'), ('SR', 'CREATEINC'), ('SR', 'CREATEWO'), ('SR', 'CREATECHNG'), ('SR', 'CREATEREL'),
	('SR', 'CREATESOL'), ('SR', 'TEMPLATE'), ('SR', 'STARTTIMER'), ('SR', 'STOPTIMER'), ('SR', 'VIEWCOSTS'), ('SR', 'DUPLICATE'),
	('SR', 'SIMILARTKT'), ('SR', 'OWNER'), ('SR', 'EDITHIST'), ('WOTRACK', 'READ'), ('WOTRACK', 'SAVE'), ('WOTRACK', 'INSERT'), ('WOTRACK', 'OWNERSHIP'),
	('WOTRACK', 'DELETE'), ('WOTRACK', 'DUPLICATE'), ('WOTRACK', 'EDITHIST'), ('WOTRACK', 'STARTTIMER'), ('WOTRACK', 'STOPTIMER'),
	('WOTRACK', 'CREATEREPT'), ('WOTRACK', 'REMOVEWP'), ('WOTRACK', 'REMOVESP'), ('WOTRACK', 'NEWWRKPKG'), ('WOTRACK', 'METERREAD'),
	('WOTRACK', 'REPDOWN'), ('WOTRACK', 'ASGNEWPRNT'), ('WOTRACK', 'MASSMOVE'), ('WOTRACK', 'CREATECOMM'),
	('WOTRACK', 'CREATEWORKORDER'), ('WOTRACK', 'RUNREPORTS'), ('CI', 'READ'), ('CI', 'SAVE'), ('CI', 'ACICOLLECT')) V (APP, OPTIONNAME)
	WHERE NOT EXISTS (SELECT 1 FROM APPLICATIONAUTH A WHERE A.GROUPNAME = 'MAXADMIN' AND A.APP = V.APP AND A.OPTIONNAME = V.OPTIONNAME);
INSERT INTO SIGOPTION (APP, OPTIONNAME, DESCRIPTION, SIGOPTIONID)
	SELECT A.APP, A.OPTIONNAME, A.OPTIONNAME, NEXT VALUE FOR SIGOPTIONSEQ FROM APPLICATIONAUTH A
	WHERE A.GROUPNAME = 'MAXADMIN' AND A.APP IN ('SR', 'WOTRACK', 'CI')
	AND NOT EXISTS (SELECT 1 FROM SIGOPTION S WHERE S.APP = A.APP AND S.OPTIONNAME = A.OPTIONNAME);
MERGE INTO MAXMESSAGES (MSGGROUP, MSGKEY, VALUE) KEY (MSGGROUP, MSGKEY) VALUES
	('workorder', 'workplanWO', 'The job plan was removed from work order {0}.'),
	('workorder', 'safeplanWO', 'The safety plan was removed from work order {0}.'),
	('workorder', 'noAssetLocMeter', 'Meter readings need an asset or a location on the work order.'),
	('workorder', 'noAssetDowntime', 'Downtime needs an asset on the work order.'),
	('workorder', 'NoFromSameSite', 'The work orders must all be of one site.'),
	('workorder', 'WOHistory', 'Work order {0} ({1}) is a history record.'),
	('ticket', 'SRCreated', 'Service request {0} was created.'),
	('ticket', 'IncidentCreated', 'Incident {0} was created.'),
	('ticket', 'ProblemCreated', 'Problem {0} was created.'),
	('ticket', 'WOCreated', 'Work order {0} was created.'),
	('ticket', 'WOsCreated', 'Work orders {0} were created.'),
	('ticket', 'ChangeCreated', 'Change {0} was created.'),
	('ticket', 'ReleaseCreated', 'Release {0} was created.'),
	('ticket', 'SolutionCreated', 'Solution {0} was created.'),
	('ticket', 'TicketStatus', 'A template cannot be applied to a resolved, closed or history ticket.'),
	('ticket', 'TimerActive', 'Your timer is already running on this ticket.'),
	('ticket', 'NoActiveTimer', 'No timer of yours runs on this ticket.'),
	('workorder', 'TimerActive', 'Your timer is already running on this work order.'),
	('workorder', 'NoActiveTimer', 'No timer of yours runs on this work order.'),
	('ticket', 'NoSRTemplate', 'No template can be applied to this service request.'),
	('ticket', 'TemplateAppliedSR', 'The template is already applied to this service request.'),
	('ticket', 'NotHistory', 'The ticket is not a history record.'),
	('workorder', 'hasNoChild', 'Do you want to delete work order {0}?'),
	('workorder', 'hasChild', 'The work order has child work orders. Delete them too (Yes) or keep them without parent (No)?'),
	('workorder', 'cannotDeleteWO', 'Work order {0} cannot be deleted: it is not waiting for approval or has actual costs.'),
	('workorder', 'NotHistory', 'Work order {0} is not a history record.'),
	('system', 'deleterecord', 'Record {0} was deleted.'),
	('system', 'duprecord', 'The record was duplicated.'),
	('reports', 'QBRTitleExists', 'You have a report with this title. Replace it?'),
	('reports', 'BIRTTitleExists', 'Another report of this application has this title.'),
	('reports', 'noFieldsSelected', 'Choose the fields of the report first.'),
	('reports', 'overloadQBR', 'The report engine is busy; try again later.'),
	('collection', 'CIRecordExists', 'CI {0} is already in the collection.');

-- the data import of an external system: its enterprise services and the load dialog's values
CREATE SEQUENCE IF NOT EXISTS MAXEXTSYSTEMSEQ;
ALTER TABLE MAXEXTSYSTEM ADD COLUMN IF NOT EXISTS MAXEXTSYSTEMID BIGINT;
UPDATE MAXEXTSYSTEM SET MAXEXTSYSTEMID = NEXT VALUE FOR MAXEXTSYSTEMSEQ WHERE MAXEXTSYSTEMID IS NULL;
MERGE INTO MAXSEQUENCE (TBNAME, NAME, SEQUENCENAME) KEY (TBNAME, NAME) VALUES ('MAXEXTSYSTEM', 'MAXEXTSYSTEMID', 'MAXEXTSYSTEMSEQ');
MERGE INTO MAXTABLE (TABLENAME, UNIQUECOLUMNNAME) KEY (TABLENAME) VALUES ('MAXEXTSYSTEM', 'MAXEXTSYSTEMID');
MERGE INTO MAXOBJECT (OBJECTNAME, CLASSNAME, ENTITYNAME, SERVICENAME, PERSISTENT, DESCRIPTION) KEY (OBJECTNAME) VALUES
	('MAXEXTSYSTEM', null, 'MAXEXTSYSTEM', null, 1, 'External systems'),
	('IFACELOAD', 'psdi.mbo.NonPersistentMboSet', null, null, 0, 'File to load for an enterprise service');
MERGE INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, REQUIRED, PERSISTENT, PRIMARYKEYCOLSEQ, DEFAULTVALUE, TITLE)
	KEY (OBJECTNAME, ATTRIBUTENAME) VALUES
	('MAXEXTSYSTEM', 'EXTSYSNAME', 1, 'UPPER', 18, 1, 1, 1, null, 'External System'),
	('MAXEXTSYSTEM', 'DESCRIPTION', 2, 'ALN', 100, 0, 1, null, null, 'Description'),
	('MAXEXTSYSTEM', 'OUTQUEUENAME', 3, 'ALN', 80, 0, 1, null, null, 'Outbound Queue'),
	('MAXEXTSYSTEM', 'ENABLED', 4, 'YORN', 1, 0, 1, null, '0', 'Enabled'),
	('MAXEXTSYSTEM', 'MAXEXTSYSTEMID', 5, 'BIGINT', 19, 0, 1, null, null, 'External System ID'),
	('IFACELOAD', 'FILENAME', 1, 'ALN', 254, 0, 0, null, null, 'File'),
	('IFACELOAD', 'FILETYPE', 2, 'UPPER', 10, 0, 0, null, 'XML', 'File Type'),
	('IFACELOAD', 'DELIMITER', 3, 'ALN', 1, 0, 0, null, ',', 'Delimiter'),
	('IFACELOAD', 'TEXTQUALIFIER', 4, 'ALN', 1, 0, 0, null, '"', 'Text Qualifier'),
	('IFACELOAD', 'ISPREVIEW', 5, 'YORN', 1, 0, 0, null, '0', 'Preview'),
	('IFACELOAD', 'ISFILEEXTRACT', 6, 'YORN', 1, 0, 0, null, '0', 'Extract Errors'),
	('IFACELOAD', 'WARNINGMSG', 7, 'ALN', 4000, 0, 0, null, null, 'Results');
MERGE INTO MAXRELATIONSHIP (PARENT, NAME, CHILD, WHERECLAUSE) KEY (PARENT, NAME) VALUES
	('MAXEXTSYSTEM', 'MAXEXTIFACEIN', 'MAXEXTIFACEIN', 'extsysname = :extsysname'),
	('MAXEXTIFACEIN', 'IFACELOAD', 'IFACELOAD', '1=0'),
	('ASSET', 'CLASSANCESTOR', 'CLASSANCESTOR', 'classstructureid = :classstructureid'),
	('ASSET', 'QBE', 'ASSET', '1=0'),
	('WORKORDER', 'SHOWTASKS', 'WOACTIVITY', 'parent = :wonum and siteid = :siteid and istask = 1'),
	('WORKORDER', 'SHOWCHILDREN', 'WORKORDER', 'parent = :wonum and siteid = :siteid and istask = 0'),
	('WORKORDER', 'WOTASKLOOKUP', 'WOTASKLOOKUP', '1=0'),
	('WORKORDER', 'WOSIBLINGS', 'WORKORDER', 'parent = :parent and siteid = :siteid and istask = 0'),
	('WOACTIVITY', 'SHOWTASKS', 'WOACTIVITY', 'parent = :wonum and siteid = :siteid and istask = 1'),
	('WOACTIVITY', 'WOTASKLOOKUP', 'WOTASKLOOKUP', '1=0');
-- the tasks (or sibling work orders) offered as predecessors, not stored
MERGE INTO MAXOBJECT (OBJECTNAME, CLASSNAME, ENTITYNAME, SERVICENAME, PERSISTENT, DESCRIPTION) KEY (OBJECTNAME) VALUES
	('WOTASKLOOKUP', 'psdi.mbo.NonPersistentMboSet', null, null, 0, 'Tasks to pick as predecessors');
MERGE INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, REQUIRED, PERSISTENT, TITLE) KEY (OBJECTNAME, ATTRIBUTENAME) VALUES
	('WOTASKLOOKUP', 'WONUM', 1, 'UPPER', 10, 0, 0, 'Work Order'),
	('WOTASKLOOKUP', 'PARENT', 2, 'UPPER', 10, 0, 0, 'Parent'),
	('WOTASKLOOKUP', 'TASKID', 3, 'ALN', 10, 0, 0, 'Task'),
	('WOTASKLOOKUP', 'DESCRIPTION', 4, 'ALN', 100, 0, 0, 'Description'),
	('WOTASKLOOKUP', 'DISPLAYWONUM', 5, 'UPPER', 10, 0, 0, 'Work Order');
MERGE INTO MAXAPPS (APP, DESCRIPTION, MAINTBNAME) KEY (APP) VALUES ('ACTIVITY', 'Activities and Tasks', 'WORKORDER');
MERGE INTO APPLICATIONAUTH (GROUPNAME, APP, OPTIONNAME) KEY (GROUPNAME, APP, OPTIONNAME) VALUES
	('MAXADMIN', 'ACTIVITY', 'READ'), ('MAXADMIN', 'ACTIVITY', 'SAVE');
MERGE INTO MAXAPPS (APP, DESCRIPTION, MAINTBNAME) KEY (APP) VALUES ('EXTSYSTEM', 'External Systems', 'MAXEXTSYSTEM');
MERGE INTO APPLICATIONAUTH (GROUPNAME, APP, OPTIONNAME) KEY (GROUPNAME, APP, OPTIONNAME) VALUES
	('MAXADMIN', 'EXTSYSTEM', 'READ'), ('MAXADMIN', 'EXTSYSTEM', 'SAVE');
MERGE INTO MAXMESSAGES (MSGGROUP, MSGKEY, VALUE) KEY (MSGGROUP, MSGKEY) VALUES
	('iface', 'successfully_processed_to_q', 'The file {0} was processed.'),
	('iface', 'preview_successful', 'The file {0} can be loaded.'),
	('iface', 'fileimport_process_error', 'The file {0} could not be processed.'),
	('iface', 'extsys_save_continue', 'Save the external system before loading a file.');

-- whether a work order has children or tasks and its number as lookups show it (set when it is read), what its
-- duplicate copies; not stored
MERGE INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, REQUIRED, PERSISTENT, TITLE) KEY (OBJECTNAME, ATTRIBUTENAME) VALUES
	('WORKORDER', 'HASCHILDREN', 900, 'YORN', 1, 0, 0, 'Has Children'), ('WOACTIVITY', 'HASCHILDREN', 900, 'YORN', 1, 0, 0, 'Has Children'),
	('WOCHANGE', 'HASCHILDREN', 900, 'YORN', 1, 0, 0, 'Has Children'), ('WORELEASE', 'HASCHILDREN', 900, 'YORN', 1, 0, 0, 'Has Children'),
	('WORKORDER', 'DUPFLAG', 901, 'UPPER', 20, 0, 0, 'Duplicate'), ('WOACTIVITY', 'DUPFLAG', 901, 'UPPER', 20, 0, 0, 'Duplicate'),
	('WOCHANGE', 'DUPFLAG', 901, 'UPPER', 20, 0, 0, 'Duplicate'), ('WORELEASE', 'DUPFLAG', 901, 'UPPER', 20, 0, 0, 'Duplicate'),
	('WORKORDER', 'DISPLAYWONUM', 902, 'UPPER', 10, 0, 0, 'Work Order'), ('WOACTIVITY', 'DISPLAYWONUM', 902, 'UPPER', 10, 0, 0, 'Work Order'),
	('WOCHANGE', 'DISPLAYWONUM', 902, 'UPPER', 10, 0, 0, 'Work Order'), ('WORELEASE', 'DISPLAYWONUM', 902, 'UPPER', 10, 0, 0, 'Work Order');
-- what a duplicate of a work order copies (not stored): the record, or the record with its children and tasks
MERGE INTO SYNONYMDOMAIN (DOMAINID, MAXVALUE, VALUE, DEFAULTS, DESCRIPTION) KEY (DOMAINID, VALUE) VALUES
	('WODUPFLAG', 'DUPLICATE', 'DUPLICATE', 1, 'Duplicate'), ('WOCHANGEDUPFLAG', 'DUPLICATE', 'DUPLICATE', 1, 'Duplicate'),
	('WORELEASEDUPFLAG', 'DUPLICATE', 'DUPLICATE', 1, 'Duplicate'), ('WODUPFLAG', 'DUPCHILDREN', 'DUPCHILDREN', 0, 'Duplicate with children'),
	('WOCHANGEDUPFLAG', 'DUPCHILDREN', 'DUPCHILDREN', 0, 'Duplicate with children'),
	('WORELEASEDUPFLAG', 'DUPCHILDREN', 'DUPCHILDREN', 0, 'Duplicate with children');
-- the communications of a work order (create communication)
MERGE INTO MAXRELATIONSHIP (PARENT, NAME, CHILD, WHERECLAUSE) KEY (PARENT, NAME) VALUES
	('WORKORDER', 'COMMLOG', 'COMMLOG', 'ownertable = ''WORKORDER'' and ownerid = :workorderid');
-- the values an asset catalog search looks for, given on the attributes of the class (not stored)
MERGE INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, REQUIRED, PERSISTENT, TITLE) KEY (OBJECTNAME, ATTRIBUTENAME) VALUES
	('CLASSSPEC', 'ALNVALUE', 40, 'ALN', 254, 0, 0, 'Value'),
	('CLASSSPEC', 'NUMVALUE', 41, 'DECIMAL', 15, 0, 0, 'Numeric Value');
MERGE INTO MAXAPPS (APP, DESCRIPTION, MAINTBNAME) KEY (APP) VALUES ('ASSET', 'Assets', 'ASSET');
MERGE INTO APPLICATIONAUTH (GROUPNAME, APP, OPTIONNAME) KEY (GROUPNAME, APP, OPTIONNAME) VALUES
	('MAXADMIN', 'ASSET', 'READ'), ('MAXADMIN', 'ASSET', 'SAVE');

-- ---------------------------------------------------------------- meter readings and downtime of a work order
-- The readings entered for the meters of the work order's asset or location and the downtime
-- reported on its asset (none of them stored); the meters of locations and the location a reading
-- was taken at.
CREATE SEQUENCE IF NOT EXISTS LOCATIONMETERSEQ;
CREATE TABLE IF NOT EXISTS LOCATIONMETER (LOCATIONMETERID BIGINT);
ALTER TABLE LOCATIONMETER ADD COLUMN IF NOT EXISTS LOCATION VARCHAR2(12);
ALTER TABLE LOCATIONMETER ADD COLUMN IF NOT EXISTS SITEID VARCHAR2(8);
ALTER TABLE LOCATIONMETER ADD COLUMN IF NOT EXISTS METERNAME VARCHAR2(10);
ALTER TABLE LOCATIONMETER ADD COLUMN IF NOT EXISTS LASTREADING NUMBER(15,2);
ALTER TABLE LOCATIONMETER ADD COLUMN IF NOT EXISTS LASTREADINGDATE TIMESTAMP;
ALTER TABLE LOCATIONMETER ADD COLUMN IF NOT EXISTS ACTIVE INTEGER DEFAULT 1;
ALTER TABLE METERREADING ADD COLUMN IF NOT EXISTS LOCATION VARCHAR2(12);
MERGE INTO MAXSEQUENCE (TBNAME, NAME, SEQUENCENAME) KEY (TBNAME, NAME) VALUES ('LOCATIONMETER', 'LOCATIONMETERID', 'LOCATIONMETERSEQ');
MERGE INTO MAXTABLE (TABLENAME, UNIQUECOLUMNNAME) KEY (TABLENAME) VALUES ('LOCATIONMETER', 'LOCATIONMETERID');
MERGE INTO MAXOBJECT (OBJECTNAME, CLASSNAME, ENTITYNAME, SERVICENAME, PERSISTENT, DESCRIPTION) KEY (OBJECTNAME) VALUES
	('LOCATIONMETER', 'psdi.app.asset.AssetMeterSet', 'LOCATIONMETER', null, 1, 'Meters of locations');
MERGE INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, SCALE, REQUIRED, PERSISTENT, DEFAULTVALUE, TITLE)
	KEY (OBJECTNAME, ATTRIBUTENAME) VALUES
	('LOCATIONMETER', 'LOCATION', 1, 'UPPER', 12, 0, 1, 1, null, 'Location'),
	('LOCATIONMETER', 'SITEID', 2, 'UPPER', 8, 0, 1, 1, null, 'Site'),
	('LOCATIONMETER', 'METERNAME', 3, 'UPPER', 10, 0, 1, 1, null, 'Meter'),
	('LOCATIONMETER', 'LASTREADING', 4, 'DECIMAL', 15, 2, 0, 1, null, 'Last Reading'),
	('LOCATIONMETER', 'LASTREADINGDATE', 5, 'DATETIME', 0, 0, 0, 1, null, 'Last Reading Date'),
	('LOCATIONMETER', 'ACTIVE', 6, 'YORN', 1, 0, 0, 1, '1', 'Active'),
	('LOCATIONMETER', 'LOCATIONMETERID', 7, 'BIGINT', 19, 0, 1, 1, null, 'Location Meter ID'),
	('LOCATIONMETER', 'NEWREADING', 8, 'DECIMAL', 15, 2, 0, 0, null, 'New Reading'),
	('LOCATIONMETER', 'NEWREADINGDATE', 9, 'DATETIME', 0, 0, 0, 0, null, 'New Reading Date'),
	('ASSETMETER', 'NEWREADING', 11, 'DECIMAL', 15, 2, 0, 0, null, 'New Reading'),
	('ASSETMETER', 'NEWREADINGDATE', 12, 'DATETIME', 0, 0, 0, 0, null, 'New Reading Date'),
	('METERREADING', 'LOCATION', 8, 'UPPER', 12, 0, 0, 1, null, 'Location'),
	('WORKORDER', 'DOWNSTART', 903, 'DATETIME', 0, 0, 0, 0, null, 'Downtime Start'),
	('WORKORDER', 'DOWNEND', 904, 'DATETIME', 0, 0, 0, 0, null, 'Downtime End'),
	('WORKORDER', 'DOWNCODE', 905, 'UPPER', 8, 0, 0, 0, null, 'Downtime Code');
INSERT INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, SCALE, REQUIRED, PERSISTENT, TITLE)
	SELECT O.OBJECTNAME, A.ATTRIBUTENAME, A.ATTRIBUTENO, A.MAXTYPE, A.LENGTH, A.SCALE, A.REQUIRED, A.PERSISTENT, A.TITLE
	FROM MAXATTRIBUTE A, (VALUES ('WOACTIVITY'), ('WOCHANGE'), ('WORELEASE')) O (OBJECTNAME)
	WHERE A.OBJECTNAME = 'WORKORDER' AND A.ATTRIBUTENAME IN ('DOWNSTART', 'DOWNEND', 'DOWNCODE')
	AND NOT EXISTS (SELECT 1 FROM MAXATTRIBUTE B WHERE B.OBJECTNAME = O.OBJECTNAME AND B.ATTRIBUTENAME = A.ATTRIBUTENAME);
MERGE INTO MAXRELATIONSHIP (PARENT, NAME, CHILD, WHERECLAUSE) KEY (PARENT, NAME) VALUES
	('WORKORDER', 'ASSETMETER', 'ASSETMETER', 'assetnum = :assetnum and siteid = :siteid and active = 1'),
	('WORKORDER', 'LOCATIONMETER', 'LOCATIONMETER', 'location = :location and siteid = :siteid and active = 1');
-- the sibling work orders an activity that is no task picks its predecessors from
MERGE INTO MAXRELATIONSHIP (PARENT, NAME, CHILD, WHERECLAUSE) KEY (PARENT, NAME) VALUES
	('WOACTIVITY', 'WOSIBLINGS', 'WORKORDER', 'parent = :parent and siteid = :siteid and istask = 0'),
	('WOACTIVITY', 'SHOWCHILDREN', 'WORKORDER', 'parent = :wonum and siteid = :siteid and istask = 0');
