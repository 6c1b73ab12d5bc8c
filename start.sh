#!/usr/bin/env bash
# The start: builds the app, starts the central-server replacement and the NAS (stubs/), and
# launches MainActivity under Robolectric with the example in start/ playing the WebView's part.
# Page messages come one JSON line each from standard input, or from the file given as $1.
# BRIROLIO_CHROMIUM=headless (or window, under Xvfb) opens the page in Debian's chromium instead.
set -euo pipefail
cd "$(dirname "$0")"
# Standard input carries the page messages, so nothing but the app's host may read from it.
mvn -B -q --no-transfer-progress test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null
bash stubs/nas.sh start >&2 </dev/null
state=${CENTRAL_STATE:-target/central-state}
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    mkdir -p "$state"
    # Emptied before the server starts in the background, so the wait below reads this run's log.
    : > target/central.log
    java stubs/server/CentralServer.java --state "$state" ${CENTRAL_CODE:+--code "$CENTRAL_CODE"} \
        ${CENTRAL_RELEASE:+--release "$CENTRAL_RELEASE"} ${CENTRAL_APK:+--apk "$CENTRAL_APK"} > target/central.log 2>&1 &
    # The replacement this start began ends with it, so that the tests find the port free.
    trap "kill $!" EXIT
    until grep -q '^listening' target/central.log 2>/dev/null; do sleep 0.2; done
    grep -i 'code' target/central.log >&2 || true
fi
java -Drobolectric.usePreinstrumentedJars=false -Djava.security.properties=stubs/keystore.security \
    -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=target/stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -Djava.library.path=target/native -Dbrirolio.input="${1:-}" -Dbrirolio.chromium="${BRIROLIO_CHROMIUM:-}" \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    de.brirolio.app.AppStart
