#!/usr/bin/env bash
# The app's start: builds what it needs, starts the stand-in servers of stubs/servers, then launches
# MainActivity under Robolectric (com.dortanex.host.Start), reading actions from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host-classpath.txt >&2 </dev/null
sh stubs/servers/start.sh start >&2 </dev/null
trap 'sh stubs/servers/start.sh stop >&2' EXIT
# shellcheck disable=SC2046
java $(cat target/stubs/jvm-options.txt) -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Xmx3g \
  -cp "target/test-classes:target/classes:$(cat target/host-classpath.txt)" com.dortanex.host.Start
