#!/usr/bin/env bash
# Ends what server/start.sh started, by its pid file.
#   server/stop.sh [PORT] [--pg]    --pg also stops PostgreSQL if start.sh was the one that started it
cd "$(dirname "$0")"
PORT=1337; STOP_PG=0
for a in "$@"; do case "$a" in --pg) STOP_PG=1;; *) PORT="$a";; esac; done
if [ -f "parse-server-$PORT.pid" ]; then
  PID="$(cat "parse-server-$PORT.pid")"
  if kill "$PID" 2>/dev/null; then
    for i in $(seq 1 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.25; done
    echo "parse-server on $PORT stopped"
  fi
  rm -f "parse-server-$PORT.pid"
fi
if [ "$STOP_PG" = 1 ] && [ -f pg-started-by-us ]; then
  pg_ctlcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main stop && echo "postgres stopped"
  rm -f pg-started-by-us
fi
true
