-- Stand-in for ownCloud's database, not part of the product: its table oc_appconfig with the search bases of the LDAP connector.
CREATE TABLE oc_appconfig (appid VARCHAR(32) DEFAULT '' NOT NULL, configkey VARCHAR(64) DEFAULT '' NOT NULL, configvalue TEXT DEFAULT NULL, PRIMARY KEY(appid, configkey));
INSERT INTO oc_appconfig (appid, configkey, configvalue) VALUES ('user_ldap', 's01ldap_base', 'dc=vnc,dc=local');
INSERT INTO oc_appconfig (appid, configkey, configvalue) VALUES ('user_ldap', 's01ldap_base_users', 'dc=vnc,dc=local');
INSERT INTO oc_appconfig (appid, configkey, configvalue) VALUES ('user_ldap', 's01ldap_base_groups', 'dc=vnc,dc=local');
