#!/usr/bin/env bash
# The app's start: builds what it needs, then launches MainActivity under Robolectric (com.dortanex.host.Start),
# reading actions from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host-classpath.txt >&2
JVM_OPTS=()
exec java "${JVM_OPTS[@]}" -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
  -cp "target/test-classes:target/classes:$(cat target/host-classpath.txt)" com.dortanex.host.Start
