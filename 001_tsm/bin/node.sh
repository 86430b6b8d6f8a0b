#!/usr/bin/env bash
# Starts the node program in the foreground: bin/node.sh [spring-xml] [bean]
#   spring-xml  default classpath:applicationContext.main.xml (the offline node); a path without
#               "classpath:" is a file
#   bean        default nodeContainer
# Build first, from the project root: mvn -B install -DskipTests (or mvn -B test after one install).
# The working directory is 001_tsm/run (log.property, kafka/, logs/node.log). Stop it with Ctrl-C,
# or kill <pid> from another shell.
set -e
module="$(cd "$(dirname "$0")/.." && pwd)"
root="$(dirname "$module")"
cpfile="$module/target/node.classpath"
if [ ! -s "$cpfile" ] || [ "$module/pom.xml" -nt "$cpfile" ]; then
	mvn -q -B -f "$module/pom.xml" dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$cpfile"
fi
cd "$module/run"
exec java --add-opens java.base/java.lang=ALL-UNNAMED $JAVA_OPTS \
	-Djava.library.path="$root/002_tsm/target/nativelib" \
	-cp "$module/target/classes:$root/002_tsm/target/classes:$(cat "$cpfile")" \
	com.garneza.tsm.node.main.NodeMain "${1:-classpath:applicationContext.main.xml}" ${2:+"$2"}
