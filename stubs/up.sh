#!/usr/bin/env bash
# Brings up the stand-in for the app's servers (stubs/Backend.java) unless something already
# answers on 127.0.0.1:443. Log: stubs/.state/backend.log, pid: stubs/.state/backend.pid.
# Usage: bash stubs/up.sh   (from any directory)
set -u
cd "$(dirname "${BASH_SOURCE[0]}")/.." || exit 1

answers() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }

answers && exit 0
mkdir -p stubs/.state
java_bin=java
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/java" ] && java_bin="$JAVA_HOME/bin/java"
nohup "$java_bin" stubs/Backend.java >stubs/.state/backend.log 2>&1 </dev/null &
pid=$!
echo "$pid" >stubs/.state/backend.pid
for _ in $(seq 1 120); do
    answers && [ -f stubs/.state/truststore.p12 ] && exit 0
    if ! kill -0 "$pid" 2>/dev/null; then
        echo "backend stand-in stopped while starting; last lines of stubs/.state/backend.log:" >&2
        tail -n 20 stubs/.state/backend.log >&2
        exit 1
    fi
    sleep 0.5
done
echo "backend stand-in did not answer on 127.0.0.1:443 within 60 s; see stubs/.state/backend.log" >&2
exit 1
