#!/bin/sh
# run.sh: start the stand-in back-end server (StubServer.java) in the background.
# Usage: stubs/server/run.sh [CERT_DIR] [StubServer options...]
#   CERT_DIR defaults to target/stub-certs; certificates are made there by make-cert.sh when missing.
#   Log: $STUB_LOG (default CERT_DIR/../stub-server.log); PID file: $STUB_PID (default CERT_DIR/../stub-server.pid).
# Prints the server's PID on stdout once it is listening. Stop it with: kill "$(cat target/stub-server.pid)"
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=target/stub-certs
case "${1:-}" in ""|--*) ;; *) DIR=$1; shift ;; esac
PW=${STUB_STOREPASS:-stubpass}
LOG=${STUB_LOG:-$DIR/../stub-server.log}
PIDFILE=${STUB_PID:-$DIR/../stub-server.pid}
JAVA=java
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/java" ] && JAVA="$JAVA_HOME/bin/java"
if [ ! -f "$DIR/server.jks" ] || [ ! -f "$DIR/truststore.jks" ] || [ ! -f "$DIR/hosts" ]; then
  STUB_STOREPASS=$PW sh "$HERE/make-cert.sh" "$DIR" >&2
fi
mkdir -p "$(dirname "$LOG")"
nohup "$JAVA" "$HERE/StubServer.java" --keystore "$DIR/server.jks" --storepass "$PW" "$@" >"$LOG" 2>&1 </dev/null &
PID=$!
echo "$PID" > "$PIDFILE"
i=0
while ! grep -q " READY" "$LOG" 2>/dev/null; do
  if ! kill -0 "$PID" 2>/dev/null; then echo "stub server exited; see $LOG" >&2; tail -n 20 "$LOG" >&2; exit 1; fi
  i=$((i + 1)); [ "$i" -gt 600 ] && { echo "stub server not ready after 60 s; see $LOG" >&2; exit 1; }
  sleep 0.1
done
echo "$PID"
