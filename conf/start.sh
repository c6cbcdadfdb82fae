#!/usr/bin/env bash
# Starts the stand-ins (stubs.StandIns: Zimbra, target systems, geocoding, ISPDB, mail server) and the service
# (jetty on http://localhost:8080/VNCMiddleware/rest) in the background; logs and pids in run/. Stop: conf/stop.sh
set -euo pipefail
cd "$(dirname "$0")/.."
bash conf/install.sh
mkdir -p run
mvn -B -q compile
nohup mvn -B -q exec:java -Dexec.mainClass=stubs.StandIns > run/standins.log 2>&1 & echo $! > run/standins.pid
until grep -q 'stand-ins listening' run/standins.log; do sleep 1; done
nohup mvn -B -DskipTests jetty:run-war > run/jetty.log 2>&1 & echo $! > run/jetty.pid
until grep -qE 'Started Jetty Server|BUILD FAILURE' run/jetty.log; do sleep 2; done
grep -q 'Started Jetty Server' run/jetty.log && echo "service started: http://localhost:8080/VNCMiddleware/rest"
