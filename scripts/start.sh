#!/usr/bin/env bash
# The start: builds when needed, then runs the app under Robolectric and reads commands from
# standard input (see src/start/java/com/calriro/app/Start.java).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging.enabled=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.calriro.app.Start
