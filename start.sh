#!/usr/bin/env bash
# Builds the app and starts it under Robolectric, its host here; then reads commands (README).
# Arguments are JVM options, e.g. -Ddanmaku.port=8765.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java "$@" -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.mb.android.AppHost
