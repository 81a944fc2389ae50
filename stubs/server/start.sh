#!/bin/bash
# Starts the local Parse server (PostgreSQL with PostGIS, then parse-server over https on
# 127.0.0.1:1337) and leaves it running; its log is stubs/server/server.log. Safe to run again:
# PostgreSQL and the certificate are kept, the Node server is restarted. Stop both with:
# bash stubs/server/start.sh stop
# The first run makes a self-signed certificate for 127.0.0.1 (cert.pem, key.pem) and a PKCS12
# trust store holding it (truststore.p12, password "changeit"), which the app's JVM is given.
set -e
cd "$(dirname "$0")"
PGDATA=${PGDATA:-/var/tmp/elravo-pg}
PG=/usr/lib/postgresql/15/bin
PORT=${PORT:-1337}
pgctl() { runuser -u postgres -- $PG/pg_ctl -D "$PGDATA" "$@"; }

[ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null && sleep 1 || true
rm -f server.pid
if [ "$1" = stop ]; then pgctl stop -m fast || true; exit 0; fi

if [ ! -x $PG/initdb ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-15 postgresql-15-postgis-3
fi
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
if [ ! -f truststore.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
    -addext subjectAltName=IP:127.0.0.1 -keyout key.pem -out cert.pem 2> /dev/null
  keytool -importcert -noprompt -alias local-parse-server -file cert.pem \
    -keystore truststore.p12 -storetype PKCS12 -storepass changeit > /dev/null 2>&1
fi

if [ ! -f "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA" && chown postgres "$PGDATA"
  runuser -u postgres -- $PG/initdb -D "$PGDATA" -A trust -U postgres > /dev/null
fi
if ! pgctl status > /dev/null 2>&1; then
  pgctl -l "$PGDATA/log" -o "-p 5433 -k /tmp -c listen_addresses=127.0.0.1" start -w > /dev/null
fi
export PGOPTIONS="-c client_min_messages=warning"
psql="psql -h 127.0.0.1 -p 5433 -U postgres -q"
$psql -tc "SELECT 1 FROM pg_database WHERE datname='elravo'" | grep -q 1 || $psql -c "CREATE DATABASE elravo"
$psql -d elravo -c "CREATE EXTENSION IF NOT EXISTS postgis"

PORT=$PORT nohup node index.js >> server.log 2>&1 &
echo $! > server.pid
for _ in $(seq 60); do
  curl -sf --cacert cert.pem "https://127.0.0.1:$PORT/api/health" > /dev/null && { echo "parse-server up on 127.0.0.1:$PORT (log: stubs/server/server.log)"; exit 0; }
  sleep 0.5
done
echo "parse-server did not start; see stubs/server/server.log" >&2
exit 1
