#!/usr/bin/env bash
# Builds the module with its host stand-ins and starts the host runner (commands from standard
# input, or one command per argument). The repository root is the server home; the database and
# the log go to data/. Extra JVM options (e.g. -Dconf.server.role=central) come from JAVA_OPTS.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java $JAVA_OPTS -Djdk.net.hosts.file=/etc/hosts -Dserver.dir="$PWD" -cp "target/classes:$(cat target/classpath.txt)" com.adventnet.me.opmanager.server.HostRunner "$@"
