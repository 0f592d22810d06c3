#!/usr/bin/env bash
# Starts the community server stand-in (stubs/server) on 127.0.0.1, runs the given Maven command
# with the app's server setting pointed at it, then stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${STUB_SERVER_PORT:-8765}
python3 stubs/server/server.py --port "$port" > "${TMPDIR:-/tmp}/stub-server-$port.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break
    sleep 0.2
done
"$@" -Dserver.url="http://127.0.0.1:$port/v1/" -Dserver.url.auth="http://127.0.0.1:$port"
