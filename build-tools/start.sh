#!/usr/bin/env bash
# Starts the app: StartView through Robolectric, as the manifest's launcher; prints the screen.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
mvn -B --no-transfer-progress test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 |
  tee target/start.log | grep '^screen: ' | cut -c9- || { echo "start failed: see target/start.log"; exit 1; }
