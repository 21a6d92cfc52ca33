#!/usr/bin/env bash
# Starts mod from the build output; build first with: mvn -B verify
here="$(cd "$(dirname "$0")" && pwd)"
exec java -cp "$here/cli/target/classes:$here/cli/target/classes/META-INF/lib/*" io.moderne.cli.Mod "$@"
