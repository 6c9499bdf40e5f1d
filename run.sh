#!/usr/bin/env bash
# Builds the plug-in, lays out a jEdit settings folder under target/ with it, Jython and the
# stand-ins, and starts Debian's jEdit on the files given. Without a display it runs under Xvfb.
set -eu
cd "$(dirname "$0")"
files=()
for f in "$@"; do files+=("$(realpath "$f")"); done
mvn -q -B package -DskipTests
settings=target/settings
mkdir -p "$settings/jars" "$settings/macros"
cp target/torbevan-0.1.jar "$settings/jars/"
mvn -q -B dependency:copy -Dartifact=jython:jython:2.1 -DoutputDirectory="$settings/jars" -Dmdep.stripVersion=true
jar cf "$settings/jars/jythonlib.jar" -C stubs/jythonlib Lib/site.py
jar cf "$settings/jars/JythonInterpreter.jar" -C target/classes jython -C stubs/jython JythonPlugin.props
jar cf "$settings/jars/SideKick.jar" -C target/classes sidekick -C target/classes errorlist
cp stubs/macros/*.bsh "$settings/macros/"
start=(jedit -settings="$(realpath "$settings")" -noserver "${files[@]}")
if [ -z "${DISPLAY:-}" ]; then start=(xvfb-run -a "${start[@]}"); fi
exec "${start[@]}"
