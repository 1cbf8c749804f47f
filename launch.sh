#!/usr/bin/env bash
# Runs the app by hand: starts the content-server stand-in on this machine with its sample data, launches the
# app's start screen (LaunchActivity) in its host, Robolectric, with the settings pointing at that server, and
# prints the texts of the launch screen's visible views. Usage: ./launch.sh [pl|cz]  (the "lang" extra)
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
mkdir -p target
python3 stubs/content-server/server.py "$port" stubs/content-server/data 2> target/content-server.log &
server=$!
trap 'kill $server' EXIT
mvn -B -q -Dstyle.color=never test-compile exec:exec@launch -Dlaunch.url="http://127.0.0.1:$port" -Dlaunch.lang="${1:-}"
