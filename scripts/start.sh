#!/usr/bin/env bash
# Starts the app API stand-in of stubs/ on 127.0.0.1 (port: the first argument, 8765 if none),
# then the app under Robolectric with its API pointed there, and prints what the screen shows.
# The stand-in stops with this script. Build first: mvn clean test.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-8765}
python3 stubs/api_server.py "$port" &
stub=$!
trap 'kill "$stub" 2>/dev/null' EXIT INT TERM
mvn -q -B surefire:test -Dtest=AppLauncher -Dsonava.api.url="http://127.0.0.1:$port/"
