#!/usr/bin/env bash
# Builds the stand-ins and the plugin, then starts the plugin in the stand-in server, which reads
# console lines (shared/JOBS.md) from standard input. Run it where plugins/PriteRex should live.
set -euo pipefail
repo=$(cd "$(dirname "$0")" && pwd)
mvn -q -f "$repo/stubs/pom.xml" install -DskipTests >&2
mvn -q -f "$repo/pom.xml" package -DskipTests >&2
exec java -cp "$repo/target/PriteRex.jar:$repo/target/lib/*" standin.StandInServer
