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
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true -Drobolectric.dependency.dir="$ANDROID_ALL" \
	-cp "$B/test-classes:$B/classes:$B/aar/monitor/classes.jar:$CP" nils.stubs.StartSlideshow "$PICTURES" "${2:-60}"
