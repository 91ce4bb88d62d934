#!/usr/bin/env bash
# The app's start: builds what it needs, starts the stand-in servers of stubs/servers, then launches
# MainActivity under Robolectric (com.dortanex.host.Start), reading actions from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host-classpath.txt >&2 </dev/null
# The app's bundled models (host/assets: BundledModelInstaller's manifest and placeholder model files)
# go into a copy of the resource APK; a test_config.properties earlier on the class path names it.
cp target/resources.ap_ target/host-resources.ap_
python3 -c 'import os, sys, zipfile
with zipfile.ZipFile(sys.argv[1], "a") as apk:
    for root, _, files in os.walk("host/assets"):
        for name in files:
            path = os.path.join(root, name)
            apk.write(path, "assets/" + os.path.relpath(path, "host/assets"))' target/host-resources.ap_
mkdir -p target/host-config/com/android/tools
sed -e 's#resources\.ap_#host-resources.ap_#' -e "s#^android_merged_assets=.*#android_merged_assets=$PWD/host/assets#" \
  target/test-classes/com/android/tools/test_config.properties > target/host-config/com/android/tools/test_config.properties
sh stubs/servers/start.sh start >&2 </dev/null
trap 'sh stubs/servers/start.sh stop >&2' EXIT
# shellcheck disable=SC2046
java $(cat target/stubs/jvm-options.txt) -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Xmx3g \
  -cp "target/host-config:target/test-classes:target/classes:$(cat target/host-classpath.txt)" com.dortanex.host.Start
