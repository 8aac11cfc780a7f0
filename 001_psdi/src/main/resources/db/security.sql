-- Tables, metadata and first data of the security area (run after schema.sql and configure.sql).

-- ---------------------------------------------------------------- tables
ALTER TABLE MAXSESSION ADD COLUMN IF NOT EXISTS LOGOUT INTEGER DEFAULT 0;
CREATE SEQUENCE IF NOT EXISTS BULLETINBOARDSEQ;
CREATE TABLE IF NOT EXISTS BULLETINBOARD (BULLETINBOARDID VARCHAR2(20) PRIMARY KEY, SUBJECT VARCHAR2(200), MESSAGE VARCHAR2(4000),
	POSTDATE TIMESTAMP, EXPIREDATE TIMESTAMP, STATUS VARCHAR2(20), BULLETINBOARDUID BIGINT NOT NULL UNIQUE);
CREATE SEQUENCE IF NOT EXISTS BBOARDMSGSTATUSSEQ;
CREATE TABLE IF NOT EXISTS BBOARDMSGSTATUS (BULLETINBOARDUID BIGINT NOT NULL, PERSONID VARCHAR2(30) NOT NULL,
	BBOARDMSGSTATUSID BIGINT PRIMARY KEY);
CREATE SEQUENCE IF NOT EXISTS COMMLOGSEQ;
CREATE TABLE IF NOT EXISTS COMMLOG (COMMLOGID BIGINT PRIMARY KEY, OWNERTABLE VARCHAR2(30), OWNERID BIGINT, SENDTO VARCHAR2(4000),
	SENDFROM VARCHAR2(100), CC VARCHAR2(4000), BCC VARCHAR2(4000), SUBJECT VARCHAR2(200), MESSAGE VARCHAR2(4000),
	CREATEDATE TIMESTAMP, CREATEBY VARCHAR2(30));
CREATE SEQUENCE IF NOT EXISTS EMAILSEQ;
CREATE TABLE IF NOT EXISTS EMAIL (PERSONID VARCHAR2(30) NOT NULL, EMAILADDRESS VARCHAR2(100) NOT NULL, TYPE VARCHAR2(10),
	ISPRIMARY INTEGER DEFAULT 0, EMAILID BIGINT PRIMARY KEY);
CREATE SEQUENCE IF NOT EXISTS PHONESEQ;
CREATE TABLE IF NOT EXISTS PHONE (PERSONID VARCHAR2(30) NOT NULL, PHONENUM VARCHAR2(20) NOT NULL, TYPE VARCHAR2(10),
	ISPRIMARY INTEGER DEFAULT 0, PHONEID BIGINT PRIMARY KEY);
CREATE SEQUENCE IF NOT EXISTS LDAPSYNCPARAMSSEQ;
CREATE TABLE IF NOT EXISTS LDAPSYNCPARAMS (TASKNAME VARCHAR2(50) NOT NULL, TASKINSTANCE VARCHAR2(50) NOT NULL,
	PARAMNAME VARCHAR2(50) NOT NULL, PARAMVALUE VARCHAR2(512), LDAPSYNCPARAMSID BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS CRONTASKDEF (CRONTASKNAME VARCHAR2(18) PRIMARY KEY, CLASSNAME VARCHAR2(256) NOT NULL,
	DESCRIPTION VARCHAR2(100));
CREATE TABLE IF NOT EXISTS CRONTASKINSTANCE (CRONTASKNAME VARCHAR2(18) NOT NULL, INSTANCENAME VARCHAR2(50) NOT NULL,
	SCHEDULE VARCHAR2(20) NOT NULL, ACTIVE INTEGER DEFAULT 0, RUNASUSERID VARCHAR2(30), PRIMARY KEY (CRONTASKNAME, INSTANCENAME));
CREATE TABLE IF NOT EXISTS CRONTASKPARAM (CRONTASKNAME VARCHAR2(18) NOT NULL, INSTANCENAME VARCHAR2(50) NOT NULL,
	PARAMETER VARCHAR2(50) NOT NULL, VALUE VARCHAR2(512), PRIMARY KEY (CRONTASKNAME, INSTANCENAME, PARAMETER));

-- ---------------------------------------------------------------- metadata
MERGE INTO MAXSEQUENCE (TBNAME, NAME, SEQUENCENAME) KEY (TBNAME, NAME) VALUES
	('BULLETINBOARD', 'BULLETINBOARDUID', 'BULLETINBOARDSEQ'), ('BBOARDMSGSTATUS', 'BBOARDMSGSTATUSID', 'BBOARDMSGSTATUSSEQ'),
	('COMMLOG', 'COMMLOGID', 'COMMLOGSEQ'), ('EMAIL', 'EMAILID', 'EMAILSEQ'), ('PHONE', 'PHONEID', 'PHONESEQ'),
	('LDAPSYNCPARAMS', 'LDAPSYNCPARAMSID', 'LDAPSYNCPARAMSSEQ');
MERGE INTO MAXTABLE (TABLENAME, UNIQUECOLUMNNAME) KEY (TABLENAME) VALUES ('BULLETINBOARD', 'BULLETINBOARDUID'),
	('BBOARDMSGSTATUS', 'BBOARDMSGSTATUSID'), ('COMMLOG', 'COMMLOGID'), ('EMAIL', 'EMAILID'), ('PHONE', 'PHONEID'),
	('MAXSESSION', 'MAXSESSIONID');
MERGE INTO AUTOKEY (AUTOKEYNAME, SEED) KEY (AUTOKEYNAME) VALUES ('BULLETINBOARDID', 1001);

MERGE INTO MAXOBJECT (OBJECTNAME, CLASSNAME, ENTITYNAME, DESCRIPTION) KEY (OBJECTNAME) VALUES
	('MAXUSER', null, 'MAXUSER', 'Users'), ('MAXGROUP', null, 'MAXGROUP', 'Security groups'),
	('GROUPUSER', null, 'GROUPUSER', 'Users of the security groups'), ('MAXSESSION', null, 'MAXSESSION', 'Sessions'),
	('APPLICATIONAUTH', null, 'APPLICATIONAUTH', 'Application rights of the security groups'),
	('BULLETINBOARD', 'psdi.app.bulletinboard.BBSet', 'BULLETINBOARD', 'Bulletins'),
	('BBOARDMSGSTATUS', 'psdi.app.bulletinboard.BBSet', 'BBOARDMSGSTATUS', 'Bulletins read by a person'),
	('COMMLOG', 'psdi.common.commlog.CommLogSet', 'COMMLOG', 'Communication log'),
	('EMAIL', null, 'EMAIL', 'E-mail addresses'), ('PHONE', null, 'PHONE', 'Phone numbers');
UPDATE MAXOBJECT SET CLASSNAME = 'psdi.app.person.Person$Set' WHERE OBJECTNAME = 'PERSON';

MERGE INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, REQUIRED, PRIMARYKEYCOLSEQ, DEFAULTVALUE,
	DOMAINID, AUTOKEYNAME, TITLE) KEY (OBJECTNAME, ATTRIBUTENAME) VALUES
	('MAXUSER', 'USERID', 1, 'UPPER', 30, 1, 1, null, null, null, 'User'),
	('MAXUSER', 'LOGINID', 2, 'ALN', 50, 0, null, null, null, null, 'Login'),
	('MAXUSER', 'PERSONID', 3, 'UPPER', 30, 0, null, null, null, null, 'Person'),
	('MAXUSER', 'STATUS', 4, 'UPPER', 20, 0, null, null, null, null, 'Status'),
	('MAXUSER', 'DEFSITE', 5, 'UPPER', 8, 0, null, null, null, null, 'Default Site'),
	('MAXGROUP', 'GROUPNAME', 1, 'UPPER', 30, 1, 1, null, null, null, 'Group'),
	('MAXGROUP', 'DESCRIPTION', 2, 'ALN', 100, 0, null, null, null, null, 'Description'),
	('MAXGROUP', 'AUTHALLSITES', 3, 'YORN', 1, 0, null, '0', null, null, 'All Sites'),
	('GROUPUSER', 'USERID', 1, 'UPPER', 30, 1, 1, null, null, null, 'User'),
	('GROUPUSER', 'GROUPNAME', 2, 'UPPER', 30, 1, 2, null, null, null, 'Group'),
	('APPLICATIONAUTH', 'GROUPNAME', 1, 'UPPER', 30, 1, 1, null, null, null, 'Group'),
	('APPLICATIONAUTH', 'APP', 2, 'UPPER', 10, 1, 2, null, null, null, 'Application'),
	('APPLICATIONAUTH', 'OPTIONNAME', 3, 'UPPER', 25, 1, 3, null, null, null, 'Option'),
	('MAXSESSION', 'MAXSESSIONID', 1, 'BIGINT', 19, 1, null, null, null, null, 'Session ID'),
	('MAXSESSION', 'USERID', 2, 'UPPER', 30, 0, null, null, null, null, 'User'),
	('MAXSESSION', 'SERVERHOST', 3, 'ALN', 100, 0, null, null, null, null, 'Server Host'),
	('MAXSESSION', 'SERVERNAME', 4, 'ALN', 100, 0, null, null, null, null, 'Server'),
	('MAXSESSION', 'ISSYSTEM', 5, 'YORN', 1, 0, null, '0', null, null, 'System Session'),
	('MAXSESSION', 'ACTIVE', 6, 'YORN', 1, 0, null, '1', null, null, 'Active'),
	('MAXSESSION', 'ADMINLOGOUT', 7, 'YORN', 1, 0, null, '0', null, null, 'Admin Logout'),
	('MAXSESSION', 'LOGOUT', 8, 'YORN', 1, 0, null, '0', null, null, 'Logout'),
	('MAXSESSION', 'LOGINDATETIME', 9, 'DATETIME', 0, 0, null, '&SYSDATE&', null, null, 'Login Time'),
	('MAXSESSION', 'SERVERTIMESTAMP', 10, 'DATETIME', 0, 0, null, null, null, null, 'Server Time'),
	('MAXSESSION', 'RELOADCACHE', 11, 'ALN', 4000, 0, null, null, null, null, 'Pending Cache Reload'),
	('BULLETINBOARD', 'BULLETINBOARDID', 1, 'UPPER', 20, 1, 1, '&AUTOKEY&', null, 'BULLETINBOARDID', 'Bulletin'),
	('BULLETINBOARD', 'SUBJECT', 2, 'ALN', 200, 0, null, null, null, null, 'Subject'),
	('BULLETINBOARD', 'MESSAGE', 3, 'ALN', 4000, 0, null, null, null, null, 'Message'),
	('BULLETINBOARD', 'POSTDATE', 4, 'DATETIME', 0, 0, null, '&SYSDATE&', null, null, 'Post Date'),
	('BULLETINBOARD', 'EXPIREDATE', 5, 'DATETIME', 0, 0, null, null, null, null, 'Expiration Date'),
	('BULLETINBOARD', 'STATUS', 6, 'UPPER', 20, 1, null, 'DRAFT', 'BULLETINSTATUS', null, 'Status'),
	('BULLETINBOARD', 'BULLETINBOARDUID', 7, 'BIGINT', 19, 1, null, null, null, null, 'Bulletin ID'),
	('BBOARDMSGSTATUS', 'BULLETINBOARDUID', 1, 'BIGINT', 19, 1, null, null, null, null, 'Bulletin ID'),
	('BBOARDMSGSTATUS', 'PERSONID', 2, 'UPPER', 30, 1, null, null, null, null, 'Person'),
	('BBOARDMSGSTATUS', 'BBOARDMSGSTATUSID', 3, 'BIGINT', 19, 1, null, null, null, null, 'Read Mark ID'),
	('COMMLOG', 'COMMLOGID', 1, 'BIGINT', 19, 1, null, null, null, null, 'Communication ID'),
	('COMMLOG', 'OWNERTABLE', 2, 'UPPER', 30, 0, null, null, null, null, 'Owner Table'),
	('COMMLOG', 'OWNERID', 3, 'BIGINT', 19, 0, null, null, null, null, 'Owner ID'),
	('COMMLOG', 'SENDTO', 4, 'ALN', 4000, 0, null, null, null, null, 'To'),
	('COMMLOG', 'SENDFROM', 5, 'ALN', 100, 0, null, null, null, null, 'From'),
	('COMMLOG', 'CC', 6, 'ALN', 4000, 0, null, null, null, null, 'Cc'),
	('COMMLOG', 'BCC', 7, 'ALN', 4000, 0, null, null, null, null, 'Bcc'),
	('COMMLOG', 'SUBJECT', 8, 'ALN', 200, 0, null, null, null, null, 'Subject'),
	('COMMLOG', 'MESSAGE', 9, 'ALN', 4000, 0, null, null, null, null, 'Message'),
	('COMMLOG', 'CREATEDATE', 10, 'DATETIME', 0, 0, null, '&SYSDATE&', null, null, 'Created'),
	('COMMLOG', 'CREATEBY', 11, 'UPPER', 30, 0, null, '&USERNAME&', null, null, 'Created By'),
	('EMAIL', 'PERSONID', 1, 'UPPER', 30, 1, null, null, null, null, 'Person'),
	('EMAIL', 'EMAILADDRESS', 2, 'ALN', 100, 1, null, null, null, null, 'E-mail'),
	('EMAIL', 'TYPE', 3, 'UPPER', 10, 0, null, null, null, null, 'Type'),
	('EMAIL', 'ISPRIMARY', 4, 'YORN', 1, 0, null, '0', null, null, 'Primary'),
	('EMAIL', 'EMAILID', 5, 'BIGINT', 19, 1, null, null, null, null, 'E-mail ID'),
	('PHONE', 'PERSONID', 1, 'UPPER', 30, 1, null, null, null, null, 'Person'),
	('PHONE', 'PHONENUM', 2, 'ALN', 20, 1, null, null, null, null, 'Phone'),
	('PHONE', 'TYPE', 3, 'UPPER', 10, 0, null, null, null, null, 'Type'),
	('PHONE', 'ISPRIMARY', 4, 'YORN', 1, 0, null, '0', null, null, 'Primary'),
	('PHONE', 'PHONEID', 5, 'BIGINT', 19, 1, null, null, null, null, 'Phone ID');

MERGE INTO MAXRELATIONSHIP (PARENT, NAME, CHILD, WHERECLAUSE) KEY (PARENT, NAME) VALUES
	('MAXUSER', 'PERSON', 'PERSON', 'personid = :personid'),
	('PERSON', 'PRIMARYEMAIL', 'EMAIL', 'personid = :personid and isprimary = 1'),
	('PERSON', 'PHONE', 'PHONE', 'personid = :personid'),
	('BULLETINBOARD', 'COMMLOG', 'COMMLOG', 'ownertable = ''BULLETINBOARD'' and ownerid = :bulletinboarduid');

MERGE INTO MAXDOMAIN (DOMAINID, DOMAINTYPE, MAXTYPE, LENGTH) KEY (DOMAINID) VALUES ('BULLETINSTATUS', 'SYNONYM', 'UPPER', 20);
MERGE INTO SYNONYMDOMAIN (DOMAINID, MAXVALUE, VALUE, DEFAULTS, DESCRIPTION) KEY (DOMAINID, VALUE) VALUES
	('BULLETINSTATUS', 'DRAFT', 'DRAFT', 1, 'Draft'), ('BULLETINSTATUS', 'APPROVED', 'APPROVED', 1, 'Approved'),
	('BULLETINSTATUS', 'INACTIVE', 'INACTIVE', 1, 'Inactive');

-- ---------------------------------------------------------------- system variables (admin mode)
MERGE INTO MAXVARTYPE (VARNAME, VARTYPE) KEY (VARNAME) VALUES ('ADMINRESTART', 'SYSTEM'), ('CONFIGURING', 'SYSTEM');
MERGE INTO MAXVARS (VARNAME, VARVALUE) KEY (VARNAME) VALUES ('ADMINRESTART', 'OFF'), ('CONFIGURING', '0');
-- administrators keep their sessions when admin mode logs the users out
MERGE INTO APPLICATIONAUTH (GROUPNAME, APP, OPTIONNAME) KEY (GROUPNAME, APP, OPTIONNAME) VALUES ('MAXADMIN', 'STARTCNTR', 'ADMINMODELOGIN');

-- ---------------------------------------------------------------- cron tasks: directory synchronisation
-- Inactive until the directory they name is there: set ACTIVE = 1 and reload the cache CRONTASK.
MERGE INTO CRONTASKDEF (CRONTASKNAME, CLASSNAME, DESCRIPTION) KEY (CRONTASKNAME) VALUES
	('LDAPSYNC', 'psdi.security.ldap.LdapSyncCronTask', 'Users and groups of an LDAP directory'),
	('VMMSYNC', 'psdi.security.vmm.VMMSyncCronTask', 'Users and groups of the member manager');
MERGE INTO CRONTASKINSTANCE (CRONTASKNAME, INSTANCENAME, SCHEDULE, ACTIVE, RUNASUSERID) KEY (CRONTASKNAME, INSTANCENAME) VALUES
	('LDAPSYNC', 'LDAPSYNC01', '1h', 0, 'MAXADMIN'), ('VMMSYNC', 'VMMSYNC01', '1h', 0, 'MAXADMIN');
MERGE INTO CRONTASKPARAM (CRONTASKNAME, INSTANCENAME, PARAMETER, VALUE) KEY (CRONTASKNAME, INSTANCENAME, PARAMETER) VALUES
	('LDAPSYNC', 'LDAPSYNC01', 'url', 'ldap://127.0.0.1:10389'),
	('LDAPSYNC', 'LDAPSYNC01', 'userbasedn', 'ou=users,dc=example,dc=com'),
	('LDAPSYNC', 'LDAPSYNC01', 'userfilter', '(objectClass=inetOrgPerson)'),
	('LDAPSYNC', 'LDAPSYNC01', 'useridattribute', 'uid'),
	('LDAPSYNC', 'LDAPSYNC01', 'person.displayname', 'cn'),
	('LDAPSYNC', 'LDAPSYNC01', 'person.primaryemail', 'mail'),
	('LDAPSYNC', 'LDAPSYNC01', 'person.primaryphone', 'telephoneNumber'),
	('LDAPSYNC', 'LDAPSYNC01', 'groupbasedn', 'ou=groups,dc=example,dc=com'),
	('LDAPSYNC', 'LDAPSYNC01', 'groupfilter', '(objectClass=groupOfNames)'),
	('LDAPSYNC', 'LDAPSYNC01', 'groupnameattribute', 'cn'),
	('LDAPSYNC', 'LDAPSYNC01', 'groupdescattribute', 'description'),
	('LDAPSYNC', 'LDAPSYNC01', 'groupmemberattribute', 'member'),
	('LDAPSYNC', 'LDAPSYNC01', 'synchronizerclass', 'psdi.security.ldap.DefaultLdapSynchronizer'),
	('VMMSYNC', 'VMMSYNC01', 'url', 'ldap://127.0.0.1:10389'),
	('VMMSYNC', 'VMMSYNC01', 'userbasedn', 'ou=users,dc=example,dc=com'),
	('VMMSYNC', 'VMMSYNC01', 'userfilter', '(objectClass=inetOrgPerson)'),
	('VMMSYNC', 'VMMSYNC01', 'groupbasedn', 'ou=groups,dc=example,dc=com'),
	('VMMSYNC', 'VMMSYNC01', 'groupfilter', '(objectClass=groupOfNames)'),
	('VMMSYNC', 'VMMSYNC01', 'useridattribute', 'uid'),
	('VMMSYNC', 'VMMSYNC01', 'groupmemberattribute', 'member'),
	('VMMSYNC', 'VMMSYNC01', 'adapterclass', 'psdi.security.vmm.DefaultVMMSyncAdapter'),
	('VMMSYNC', 'VMMSYNC01', 'user.maxuser.userid', 'uid,2,required'),
	('VMMSYNC', 'VMMSYNC01', 'user.maxuser.loginid', 'uid'),
	('VMMSYNC', 'VMMSYNC01', 'user.maxuser.personid', 'uid,2'),
	('VMMSYNC', 'VMMSYNC01', 'user.maxuser.status', '{ACTIVE}'),
	('VMMSYNC', 'VMMSYNC01', 'user.person.displayname', 'cn'),
	('VMMSYNC', 'VMMSYNC01', 'user.person.status', '{ACTIVE}'),
	('VMMSYNC', 'VMMSYNC01', 'user.email.emailaddress', 'mail'),
	('VMMSYNC', 'VMMSYNC01', 'user.email.isprimary', '{1},5'),
	('VMMSYNC', 'VMMSYNC01', 'user.phone.phonenum', 'telephoneNumber'),
	('VMMSYNC', 'VMMSYNC01', 'user.phone.type', '{WORK}'),
	('VMMSYNC', 'VMMSYNC01', 'group.maxgroup.groupname', 'cn,2,required'),
	('VMMSYNC', 'VMMSYNC01', 'group.maxgroup.description', 'description'),
	('VMMSYNC', 'VMMSYNC01', 'membertable', 'GROUPUSER'),
	('VMMSYNC', 'VMMSYNC01', 'membercolumn', 'USERID,2'),
	('VMMSYNC', 'VMMSYNC01', 'memberkey.groupname', 'cn,2'),
	('VMMSYNC', 'VMMSYNC01', 'member.groupname', 'cn,2');

-- ---------------------------------------------------------------- messages
MERGE INTO MAXMESSAGES (MSGGROUP, MSGKEY, VALUE) KEY (MSGGROUP, MSGKEY) VALUES
	('access', 'adminmodelogin', 'The server is in admin mode: only administrators may sign in now.'),
	('system', 'AdminLogoutSubject', '[system:AdminLogoutSubject] The server enters admin mode in {0} minutes'),
	('system', 'AdminLogoutMessage', 'Save your work and log out: the server enters admin mode in {0} minutes and ends the remaining sessions.'),
	('system', 'AdminModeBadKey', '{0} is not an admin mode request: use ON, OFF, CANCEL or LOGOUTMIN.'),
	('system', 'AdminModeBadReload', 'The admin mode request failed.'),
	('system', 'AdminModeIsConfiguring', 'Admin mode cannot be turned off while the database is being configured.'),
	('system', 'AdminPendingThis', 'Admin mode is pending on this server.'),
	('system', 'AllowCronTasks', 'Cron tasks run again.'),
	('system', 'AllowEvents', 'Events are published again.'),
	('system', 'AllowUserLogon', 'Users may log in again.'),
	('system', 'CancelAdminModeOn', 'Turning on admin mode is cancelled.'),
	('system', 'EndAdminModeOff', 'Admin mode is off.'),
	('system', 'EndAdminModeOn', 'Admin mode is on.'),
	('system', 'ForceUserLogout', 'The remaining user sessions are logged out.'),
	('system', 'PreventEvents', 'Events are no longer published.'),
	('system', 'ReloadAllCache', 'The caches are reloaded.'),
	('system', 'SetAdminRestart', 'The system variable ADMINRESTART is set to {0}.'),
	('system', 'SetSysActive', 'The sessions of this server are set to active = {0}.'),
	('system', 'StartAdminModeOff', 'Turning off admin mode.'),
	('system', 'StartAdminModeOn', 'Turning on admin mode.'),
	('system', 'StartUserLogout', 'Users are told to log out.'),
	('system', 'WaitForCronSleeping', 'Waiting for the running cron tasks to end.'),
	('system', 'sendmail', 'The e-mail could not be sent: {0}'),
	('system', 'badschedule', '{0} is not a cron task schedule: use a number and s, m, h or d.'),
	('system', 'ldapsyncfailed', 'LDAP synchronization {0} failed: {1}'),
	('system', 'vmmsyncfailed', 'Member manager synchronization {0} failed: {1}'),
	('system', 'ldapsynctask01', 'BMXAA6768E - Synchronizer initialization failed; The synchronizer class {0} specified is incompatible.'),
	('system', 'ldapsynctask02', 'BMXAA6769E - Failed to load synchronization parameters from database.'),
	('system', 'ldapsynctask03', 'BMXAA6770E - Failed to store synchronization parameters from database.'),
	('system', 'defaultvmmsyncadapter01', 'BMXAA6782E - Failed to synchronize VMM user data to database.'),
	('system', 'defaultvmmsyncadapter02', 'BMXAA6783E - Failed to synchronize VMM group data to database.'),
	('system', 'defaultvmmsyncadapter03', 'BMXAA6784E - Failed to synchronize VMM group membership data to database.'),
	('system', 'defaultvmmsyncadapter04', 'BMXAA6785E - Failed to generate unique id.'),
	('system', 'defaultvmmsyncadapter05', 'BMXAA6786I - Bind value for {0} = {1}');
