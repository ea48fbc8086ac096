#!/usr/bin/env bash
# Starts the example: builds the plugin, starts the stand-in of the SDK build service (stubs/) on a free
# 127.0.0.1 port, points the plugin at it and runs the named tasks of the app through example/runner.
# Usage: example/run.sh <app dir> <task>...
set -euo pipefail
app=$(cd "$1" && pwd); shift
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
cp="target/classes:target/test-classes:$(cat target/classpath.txt):target/gradle-home/lib/gradle-installation-beacon-8.6.jar"
java -cp "$cp" vendorservice.VendorServiceKt 0 > target/service.url &
service=$!
trap 'kill $service' EXIT
for _ in $(seq 100); do [ -s target/service.url ] && break; sleep 0.2; done
java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
    -Dsecurity.sdk.endpoint="$(cat target/service.url)" -cp "$cp" runner.RunnerKt "$app" "$@"
