#!/bin/bash
# Starts the backend, then opens the launcher activity on Robolectric and prints what its first screen shows.
set -e
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh
mvn -B -q test -Dtest=LaunchMain -Dsurefire.failIfNoSpecifiedTests=false -Dtest.output.to.file=false
