#!/bin/bash
# Builds the app and runs its tests on Robolectric, starting the backend first.
set -e
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh
mvn -B test "$@"
