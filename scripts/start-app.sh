#!/usr/bin/env bash
# Starts the app as its users start it: the stubs/ server comes up, then MainActivity under
# Robolectric; prints the text of the first screen and writes target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
echo "Screenshot: $(pwd)/target/start-screen.png"
