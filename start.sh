#!/bin/sh
# Starts the slideshow under Robolectric on a folder of pictures and prints what it shows:
#   ./start.sh <picture folder> [seconds]      (BUILD_DIR=... builds elsewhere than target/)
set -e
[ -d "$1" ] || { echo "usage: $0 <picture folder> [seconds]" >&2; exit 2; }
PICTURES=$(cd "$1" && pwd)
cd "$(dirname "$0")"
B=${BUILD_DIR:-$PWD/target}
mkdir -p "$B"
mvn -q -B test-compile dependency:build-classpath -Dbuild.dir="$B" -Dmdep.outputFile="$B/start.classpath" >"$B/start-build.log" \
	|| { cat "$B/start-build.log"; exit 1; }
CP=$(cat "$B/start.classpath")
ANDROID_ALL=$(dirname "$(echo "$CP" | tr ':' '\n' | grep '/android-all-[^/]*\.jar$' | head -n 1)")
# the app's log goes to logcat.txt, which the logcat stand-in prints for the app's `logcat -d`
export PATH="$PWD/stubs/host/bin:$PATH" LOGCAT_FILE="$B/logcat.txt"
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true -Drobolectric.dependency.dir="$ANDROID_ALL" \
	-Drobolectric.logging="$LOGCAT_FILE" \
	-cp "$B/test-classes:$B/classes:$B/aar/monitor/classes.jar:$CP" nils.stubs.StartSlideshow "$PICTURES" "${2:-60}"
