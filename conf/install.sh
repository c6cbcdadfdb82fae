#!/usr/bin/env bash
# Installs the settings and mail templates to /etc/clouddirectory (the code's fixed path) and creates the
# database user and the databases named there on the local PostgreSQL, ownCloud's with the stand-in of
# stubs/owncloud.sql (run as root).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p /etc/clouddirectory
cp "$here/clouddird.cf" /etc/clouddirectory/clouddird.cf
cp -r "$here/templates" /etc/clouddirectory/
psql() { su postgres -c "psql -h 127.0.0.1 -tA -c \"$1\" ${2:-}" ; }
[ "$(psql "SELECT 1 FROM pg_roles WHERE rolname='vnc'")" = 1 ] || psql "CREATE ROLE vnc LOGIN PASSWORD 'vnc'"
[ "$(psql "SELECT 1 FROM pg_database WHERE datname='vncmiddleware'")" = 1 ] || psql "CREATE DATABASE vncmiddleware OWNER vnc"
[ "$(psql "SELECT 1 FROM pg_database WHERE datname='owncloud'")" = 1 ] || psql "CREATE DATABASE owncloud OWNER vnc"
[ "$(psql "SELECT 1 FROM pg_tables WHERE tablename='oc_appconfig'" owncloud)" = 1 ] || su postgres -c "psql -h 127.0.0.1 -q -U vnc owncloud" < "$here/../stubs/owncloud.sql"
