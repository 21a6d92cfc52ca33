#!/usr/bin/env bash
# Starts mod from the build output; build first with: mvn -B verify
here="$(cd "$(dirname "$0")" && pwd)"
exec java -cp "$here/001_cli/target/classes:$here/001_cli/target/classes/META-INF/lib/*" io.moderne.cli.Mod "$@"
