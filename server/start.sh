#!/bin/sh
# Starts the backend on this machine: a throw-away PostgreSQL cluster on 127.0.0.1:5433 (its data in
# $ZOA_PGDATA, a place the postgres user can reach) and the Parse server on 127.0.0.1:1337, both in
# the background. Stop them with server/stop.sh.
set -e
cd "$(dirname "$0")"
PG=/usr/lib/postgresql/15/bin
pgdata=${ZOA_PGDATA:-/tmp/zoa-pgdata}
run=$(pwd)/run
mkdir -p "$run"
if [ ! -d "$pgdata" ]; then
  mkdir -p "$pgdata" && chown postgres "$pgdata"
  runuser -u postgres -- "$PG/initdb" -D "$pgdata" --auth=trust -U postgres >/dev/null
fi
runuser -u postgres -- "$PG/pg_ctl" -D "$pgdata" -l "$pgdata/postgres.log" -w \
  -o "-c listen_addresses=127.0.0.1 -p 5433 -k $pgdata" start
runuser -u postgres -- "$PG/psql" -h 127.0.0.1 -p 5433 -U postgres -tc "SELECT 1 FROM pg_database WHERE datname = 'zoa'" \
  | grep -q 1 || runuser -u postgres -- "$PG/createdb" -h 127.0.0.1 -p 5433 -U postgres zoa
[ -d node_modules ] || npm ci --no-audit --no-fund
nohup node index.js > "$run/parse-server.log" 2>&1 &
echo $! > "$run/parse-server.pid"
for i in $(seq 1 60); do
  curl -sf http://127.0.0.1:1337/parse/health >/dev/null && echo "Parse server up on http://127.0.0.1:1337/parse" && exit 0
  sleep 1
done
cat "$run/parse-server.log"; exit 1
