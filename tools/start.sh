#!/usr/bin/env bash
# Starts the app: the API server stand-in (stubs/server/api_server.py, started by the runner on a free
# port), then the app under Robolectric from its launcher intent with server_baseurl pointed at it.
# Prints the screen reached and saves target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -o test -Dtest=StartScreen
