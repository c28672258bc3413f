#!/bin/bash
# Installs what is missing, starts PostgreSQL (with PostGIS) and Parse Server on
# 127.0.0.1:1337/parse in the background, and waits until it is ready. Run as root; running it
# again while the server answers does nothing.
# Server log, files and the stand-in push/mail logs (pushes.log, mails.log) go to $PARSE_STATE_DIR.
set -euo pipefail
cd "$(dirname "$0")"
HERE=$(pwd)
export PARSE_STATE_DIR=${PARSE_STATE_DIR:-/var/lib/dating-parse-server}
HEALTH=http://127.0.0.1:1337/parse/health
PG=15

ready() { curl -fsS -m 5 "$HEALTH" 2>/dev/null | grep -q '"ok"'; }

if ready; then
    echo "Parse Server already running at http://127.0.0.1:1337/parse"
    exit 0
fi

if ! dpkg -s postgresql-$PG postgresql-$PG-postgis-3 curl >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-$PG postgresql-$PG-postgis-3 curl
fi

if [ "$(node -p "try { require('$HERE/node_modules/parse-server/package.json').version } catch (e) { '' }")" != "9.10.0" ]; then
    npm ci --no-audit --no-fund
fi

if ! pg_lsclusters -h | grep -q "^$PG  *main "; then
    pg_createcluster $PG main
fi
if ! pg_lsclusters -h | grep -q "^$PG  *main .* online "; then
    pg_ctlcluster $PG main start
fi
export PGOPTIONS="-c client_min_messages=warning"
PORT=$(pg_lsclusters -h | awk -v v=$PG '$1 == v && $2 == "main" { print $3 }')
psql_pg() { (cd / && su postgres -c "psql -p $PORT -v ON_ERROR_STOP=1 -qtA $*"); }
if [ -z "$(psql_pg "-c \"SELECT 1 FROM pg_roles WHERE rolname = 'dating'\"")" ]; then
    psql_pg "-c \"CREATE ROLE dating LOGIN PASSWORD 'dating'\""
fi
if [ -z "$(psql_pg "-c \"SELECT 1 FROM pg_database WHERE datname = 'dating'\"")" ]; then
    psql_pg "-c \"CREATE DATABASE dating OWNER dating\""
fi
psql_pg "-d dating -c \"CREATE EXTENSION IF NOT EXISTS postgis\""
export DATABASE_URI="postgres://dating:dating@127.0.0.1:$PORT/dating"

mkdir -p "$PARSE_STATE_DIR"
PID=$(pgrep -f "node $HERE/index.js" | head -n 1 || true)
if [ -z "$PID" ]; then
    nohup node "$HERE/index.js" >>"$PARSE_STATE_DIR/server.log" 2>&1 </dev/null &
    PID=$!
fi
for _ in $(seq 1 120); do
    if ready; then
        echo "Parse Server ready at http://127.0.0.1:1337/parse (log: $PARSE_STATE_DIR/server.log)"
        exit 0
    fi
    kill -0 "$PID" 2>/dev/null || break
    sleep 1
done
echo "Parse Server did not become ready; see $PARSE_STATE_DIR/server.log" >&2
tail -n 30 "$PARSE_STATE_DIR/server.log" >&2
exit 1
