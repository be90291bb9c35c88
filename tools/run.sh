#!/bin/sh
# Starts the controller stand-in (stubs/controller.py) on loopback, then the app: MainActivity under
# Robolectric through the launcher (src/test/.../AppLauncher.java), which prints what the screen shows
# and writes target/screenshot.png. Stops the stand-in when the launcher ends.
# usage: tools/run.sh [stand-in options] [-- launcher options]
#   e.g. tools/run.sh --scenario boot -- -Dlaunch.steps=keys:F1F2 -Dlaunch.seconds=20
cd "$(dirname "$0")/.."
ctrl=""
while [ $# -gt 0 ] && [ "$1" != "--" ]; do ctrl="$ctrl $1"; shift; done
[ "$1" = "--" ] && shift
port=$(echo "$ctrl" | sed -n 's/.*--http-port[ =]\([0-9]*\).*/\1/p')
mvn -B -q test-compile || exit 1
python3 stubs/controller.py $ctrl &
standin=$!
trap 'kill $standin 2>/dev/null' EXIT INT TERM
sleep 1
mvn -B -q -o test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dlaunch.httpPort="${port:-8080}" "$@"
