#!/usr/bin/env bash
# Starts a private PostgreSQL cluster (as user postgres: initdb refuses root) and the Parse Server on it.
set -e
cd "$(dirname "$0")"
PGDATA=${PGDATA:-/tmp/lorretec-pg}
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
pg() { su postgres -s /bin/sh -c "$*"; }
if [ ! -d "$PGDATA" ]; then
  install -d -o postgres "$PGDATA"
  pg "$bin/initdb -U postgres -A trust -D $PGDATA" >/dev/null
fi
pg "$bin/pg_ctl status -D $PGDATA" >/dev/null ||
  pg "$bin/pg_ctl start -w -s -D $PGDATA -l $PGDATA/log -o '-p 5439 -k /tmp -h 127.0.0.1'"
pg "$bin/psql -h 127.0.0.1 -p 5439 -tc \"select 1 from pg_database where datname='chats'\"" | grep -q 1 ||
  pg "$bin/createdb -h 127.0.0.1 -p 5439 chats"
[ -d node_modules ] || npm ci --no-audit --no-fund
curl -sf http://127.0.0.1:1337/parse/health >/dev/null && exit 0
nohup node index.js > server.log 2>&1 &
for i in $(seq 60); do
  curl -sf http://127.0.0.1:1337/parse/health >/dev/null && exit 0
  sleep 1
done
cat server.log; exit 1
