-- Sample product, build 01: its table and first rows, and a person inserted without the
-- required columns that the metadata fills in (status, personuid).
create table upgsample (code varchar2(10) not null, description varchar2(100), qty integer not null);
insert into upgsample (code, description, qty)
	values ('A', 'First; with a semicolon', 1);
/* the second row
   of the sample */
insert into upgsample (code, description, qty) values ('B', 'Second', 2);
insert into person (personid, displayname) values ('UPGSAMPLE', 'Upgrade Sample');
commit;
