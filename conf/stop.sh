#!/usr/bin/env bash
# Stops what conf/start.sh started.
cd "$(dirname "$0")/.."
mvn -B -q jetty:stop >/dev/null 2>&1 || true
for p in run/jetty.pid run/standins.pid; do [ -f "$p" ] && pkill -P "$(cat "$p")" 2>/dev/null; [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null; rm -f "$p"; done
true
