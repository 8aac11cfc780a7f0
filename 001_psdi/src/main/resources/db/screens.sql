-- Tables, metadata and first data of the screen tools and translation import (run after the other area scripts).

-- ---------------------------------------------------------------- presentations of the apps
CREATE SEQUENCE IF NOT EXISTS MAXPRESENTATIONSEQ;
CREATE TABLE IF NOT EXISTS MAXPRESENTATION (APP VARCHAR2(30) NOT NULL, PRESENTATION CLOB,
	MAXPRESENTATIONID BIGINT DEFAULT MAXPRESENTATIONSEQ.NEXTVAL);
MERGE INTO MAXSEQUENCE (TBNAME, NAME, SEQUENCENAME) KEY (TBNAME, NAME) VALUES ('MAXPRESENTATION', 'MAXPRESENTATIONID', 'MAXPRESENTATIONSEQ');
MERGE INTO MAXTABLE (TABLENAME, UNIQUECOLUMNNAME) KEY (TABLENAME) VALUES ('MAXPRESENTATION', 'MAXPRESENTATIONID');
MERGE INTO MAXOBJECT (OBJECTNAME, ENTITYNAME, DESCRIPTION) KEY (OBJECTNAME) VALUES ('MAXPRESENTATION', 'MAXPRESENTATION', 'Presentations of the applications');
MERGE INTO MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, ATTRIBUTENO, MAXTYPE, LENGTH, REQUIRED, PRIMARYKEYCOLSEQ, TITLE) KEY (OBJECTNAME, ATTRIBUTENAME) VALUES
	('MAXPRESENTATION', 'APP', 1, 'UPPER', 30, 1, 1, 'Application'),
	('MAXPRESENTATION', 'PRESENTATION', 2, 'CLOB', 0, 0, null, 'Presentation'),
	('MAXPRESENTATION', 'MAXPRESENTATIONID', 3, 'BIGINT', 19, 1, null, 'Presentation ID');

-- Labels of the controls, by app, control id and property.
CREATE TABLE IF NOT EXISTS MAXLABELS (APP VARCHAR2(30) NOT NULL, ID VARCHAR2(100) NOT NULL, PROPERTY VARCHAR2(50) NOT NULL,
	VALUE VARCHAR2(4000));

-- ---------------------------------------------------------------- translation import
-- The stable id of a domain value (DOMAINID|VALUE as first written); the import keeps it when it translates the value.
ALTER TABLE ALNDOMAIN ADD COLUMN IF NOT EXISTS VALUEID VARCHAR2(256);
ALTER TABLE SYNONYMDOMAIN ADD COLUMN IF NOT EXISTS VALUEID VARCHAR2(256);
MERGE INTO LANGUAGE (MAXLANGCODE, LANGUAGENAME) KEY (MAXLANGCODE) VALUES ('DE', 'Deutsch');
MERGE INTO MAXVARTYPE (VARNAME, VARTYPE, DEFAULTVALUE) KEY (VARNAME) VALUES ('LOCAL_LANGUAGE', 'SYSTEM', 'English');
MERGE INTO MAXVARS (VARNAME, VARVALUE) KEY (VARNAME) VALUES ('LOCAL_LANGUAGE', 'English');

-- ---------------------------------------------------------------- sample presentations
-- A customer's 6.x asset screen (a label and a field added) and mobile work order application
-- (a message without an id), input of UpgradeScreens and MXPatchMobile (samples/screen-upgrade).
MERGE INTO MAXPRESENTATION (APP, PRESENTATION) KEY (APP) VALUES ('ASSET', '<?xml version="1.0" encoding="UTF-8"?>
<presentation id="asset" mboname="ASSET" version="6.2">
	<page id="mainrec">
		<tabgroup id="maintabs">
			<tab id="main" label="Asset">
				<section id="main_grid1">
					<textbox id="main_assetnum" dataattribute="assetnum"/>
					<textbox id="main_desc" dataattribute="description" label="Asset Title"/>
					<textbox id="main_serial" dataattribute="serialnum"/>
				</section>
			</tab>
		</tabgroup>
	</page>
</presentation>
'), ('MOBILEWO', '<?xml version="1.0" encoding="UTF-8"?>
<mobileapp-cdc name="MOBILEWO" version="6.2">
	<mobilembos>
		<mobilembo name="WORKORDER">
			<attribute name="WONUM"/>
		</mobilembo>
	</mobilembos>
	<mobilescreens>
		<mobilescreen id="wolist" title="Work Orders"/>
	</mobilescreens>
	<mobilemessages>
		<mobilemessage key="nowork" msgid="BMXAA1001I" value="No work orders"/>
		<mobilemessage key="synced" value="Work orders synchronized"/>
	</mobilemessages>
</mobileapp-cdc>
');
