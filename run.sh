#!/bin/bash
# Starts the stand-in repository server (stubs/ScmServer.java) and the Eclipse IDE with the plug-in.
# usage: run.sh          the IDE, until it is closed
#        run.sh --test   the tests inside the workbench; exits with their result
set -eu
cd "$(dirname "$0")"
ROOT=$PWD
SETTINGS=$ROOT/stubs/settings.properties
PORT=$(sed -n 's#^connection\..*\.url=http://localhost:\([0-9]*\)/.*#\1#p' "$SETTINGS" | head -1)
RUN=$ROOT/target/run
PLUGINS=(bundle/target/plugins/*.jar)
OWN=(bundle/target/com.ca.endevor-*.jar)
OPTS=()
if [ "${1:-}" = --test ]; then
  RUN=$ROOT/target/test-run
  rm -rf "$RUN"
  PLUGINS+=(src/test/target/plugins/*.jar)
  OWN+=(src/test/target/com.ca.endevor.tests-*.jar)
  OPTS=(-Dcom.ca.endevor.tests.reports="$RUN/reports")
fi
# the IDE runs a copy of the plug-in's jars, so that a new build does not change them under it
rm -rf "$RUN/own" && mkdir -p "$RUN/own" && cp "${OWN[@]}" "$RUN/own/"
JARS=("${PLUGINS[@]}" "${RUN#$ROOT/}"/own/*.jar)
if [ -f stubs/ScmServer.java ]; then
  (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && { echo "port $PORT is in use: is another run going on?" >&2; exit 1; }
  java stubs/ScmServer.java "$PORT" stubs/data &
  SERVER=$!
  trap 'kill $SERVER' EXIT
  for i in $(seq 60); do (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.5; done
fi
mkdir -p "$RUN/configuration"
OSGI=$(ls bundle/target/plugins/org.eclipse.osgi-[0-9]*.jar)
LAUNCHER=$(ls bundle/target/plugins/org.eclipse.equinox.launcher-[0-9]*.jar)
bundles=()
for j in "${JARS[@]}"; do
  [ "$j" = "$OSGI" ] || [ "$j" = "$LAUNCHER" ] && continue
  bsn=$(unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
  [ -z "$bsn" ] && continue                      # plain jars are not bundles
  case "$bsn" in
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) bundles+=("reference:file:$ROOT/$j@2:start") ;;
    org.eclipse.core.runtime) bundles+=("reference:file:$ROOT/$j@start") ;;
    *) bundles+=("reference:file:$ROOT/$j") ;;
  esac
done
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$RUN/configuration/config.ini"
# the equinox launcher stops the framework when the workbench closes and exits with eclipse.exitcode
java -Dosgi.framework="file:$ROOT/$OSGI" -Dcom.ca.endevor.settings="$SETTINGS" "${OPTS[@]}" \
  -jar "$LAUNCHER" -install "file:$RUN/" -configuration "file:$RUN/configuration/" -data "$RUN/workspace" -consoleLog -nosplash
