#!/usr/bin/env bash
# Starts the app in its host here (Robolectric, through src/test/java/info/video/diload/Launcher.java)
# with the backend stand-in on a loopback port, reached as the JVM's HTTP proxy.
# Usage: bash start.sh ["text with a share link"]
set -u
cd "$(dirname "$0")"
port=${BACKEND_PORT:-18080}
java stubs/backend/BackendServer.java "$port" &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" ${1:+"-Dshare=$1"}
