#!/bin/sh
# Stops what server/start.sh started.
cd "$(dirname "$0")"
run=$(pwd)/run
[ -f "$run/parse-server.pid" ] && kill "$(cat "$run/parse-server.pid")" 2>/dev/null; rm -f "$run/parse-server.pid"
runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "${ZOA_PGDATA:-/tmp/zoa-pgdata}" -w stop >/dev/null 2>&1 || true
