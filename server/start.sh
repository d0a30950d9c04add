#!/usr/bin/env bash
# Starts the app's Parse backend on this machine: Debian's PostgreSQL and parse-server (npm, pinned in
# package.json / package-lock.json), both on 127.0.0.1. Installs what is missing. Run as root.
#   server/start.sh [PORT]     PORT 1337 (default) is the app's prod setting, 1338 its dev setting;
#                              each port has its own database parse_<PORT>.
# Writes parse-server-<PORT>.pid / .log here (git-ignored); server/stop.sh ends what this started.
set -euo pipefail
cd "$(dirname "$0")"
HERE="$PWD"
PORT="${1:-${PARSE_PORT:-1337}}"
DB="parse_$PORT"
export DEBIAN_FRONTEND=noninteractive

# --- PostgreSQL (Debian) ---
if ! dpkg -s postgresql >/dev/null 2>&1; then
  apt-get update -qq
  apt-get install -y -qq postgresql >/dev/null
fi
VER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | awk '{print $1" "$2}' | grep -q "^$VER main$" || pg_createcluster "$VER" main
if ! pg_ctlcluster "$VER" main status >/dev/null 2>&1; then
  pg_ctlcluster "$VER" main start
  touch "pg-started-by-us"          # stop.sh --pg stops only a cluster that this script started
fi
for i in $(seq 1 60); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 0.5; done
pg_isready -h 127.0.0.1 -p 5432 >/dev/null
psql_su() { PGOPTIONS="--client-min-messages=warning" runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(psql_su -c "SELECT 1 FROM pg_roles WHERE rolname='parse'")" = 1 ] \
  || psql_su -c "CREATE ROLE parse LOGIN PASSWORD 'parsepw'"
[ "$(psql_su -c "SELECT 1 FROM pg_database WHERE datname='$DB'")" = 1 ] \
  || runuser -u postgres -- createdb -O parse "$DB"

# --- parse-server (npm, versions from package-lock.json) ---
[ -x node_modules/.bin/parse-server ] || npm ci --no-audit --no-fund --loglevel=error

if [ -f "parse-server-$PORT.pid" ] && kill -0 "$(cat "parse-server-$PORT.pid")" 2>/dev/null \
   && curl -fsS "http://127.0.0.1:$PORT/parse/health" >/dev/null 2>&1; then
  echo "parse-server already up on 127.0.0.1:$PORT (pid $(cat "parse-server-$PORT.pid"))"; exit 0
fi

mkdir -p files
node - "$PORT" "$HERE" "$DB" > "config-$PORT.json" <<'JS'
const [port, here, db] = process.argv.slice(2);
const cfg = require(here + '/config.template.json');
cfg.port = Number(port);
cfg.serverURL = `http://127.0.0.1:${port}/parse`;
cfg.publicServerURL = cfg.serverURL;
cfg.databaseURI = `postgres://parse:parsepw@127.0.0.1:5432/${db}`;
cfg.cloud = here + '/cloud/main.js';
cfg.emailAdapter = { module: here + '/mail-adapter.js', options: { file: `${here}/mail-${port}.log` } };
process.stdout.write(JSON.stringify(cfg, null, 2));
JS
nohup node_modules/.bin/parse-server "config-$PORT.json" > "parse-server-$PORT.log" 2>&1 &
echo $! > "parse-server-$PORT.pid"
for i in $(seq 1 120); do
  if curl -fsS "http://127.0.0.1:$PORT/parse/health" >/dev/null 2>&1; then
    echo "parse-server up on 127.0.0.1:$PORT (pid $(cat "parse-server-$PORT.pid"))"; exit 0
  fi
  kill -0 "$(cat "parse-server-$PORT.pid")" 2>/dev/null || { echo "parse-server died:"; tail -30 "parse-server-$PORT.log"; exit 1; }
  sleep 0.5
done
echo "parse-server did not come up"; tail -30 "parse-server-$PORT.log"; exit 1
