-- Callout script after the system data loads: the exchange company type, which UpgradeCompType
-- then moves into the synonym domain.
insert into alndomain (domainid, value, description) values ('COMPTYPE', 'X', 'Exchange');
