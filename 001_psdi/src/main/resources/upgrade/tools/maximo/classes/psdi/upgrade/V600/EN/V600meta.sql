-- Structure changes of the V600 metadata that must come before anything else.
alter table maxapps add originalapp varchar2(10);
insert into maxattribute (objectname, attributename, attributeno, columnname, entityname, maxtype, length, title)
	values ('MAXAPPS', 'ORIGINALAPP', 4, 'ORIGINALAPP', 'MAXAPPS', 'UPPER', 10, 'Original Application');
insert into maxattributecfg (objectname, attributename, attributeno, columnname, entityname, maxtype, length, title, changed)
	values ('MAXAPPS', 'ORIGINALAPP', 4, 'ORIGINALAPP', 'MAXAPPS', 'UPPER', 10, 'Original Application', 'N');
