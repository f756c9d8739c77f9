#!/usr/bin/env bash
# Starts the bundle (com.cyreria.Selector) in MicroEmulator's window: a 240x320 device
# (run/device/device.xml), the JAD attributes of run/bundle.jad. Builds first if needed;
# with no X display it starts Xvfb on :99 (look at it with a VNC viewer or screenshots).
# The MIDlet's exit (right soft key on the game menu) closes the window (--quit).
# LOCALE=fr ./run.sh starts in French: MicroEmulator answers microedition.locale with the
# JVM's default language, which this script sets from LOCALE (empty by default, so the
# bundle opens on its language screen).
set -euo pipefail
cd "$(dirname "$0")"
ME_VERSION=2.0.4
JAR=target/microemulator-$ME_VERSION.jar

main=target/classes/com/cyreria/Selector.class
if [ ! -f "$main" ] || [ -n "$(find src/main pom.xml -newer "$main" -print -quit)" ]; then
  mvn -q -B compile
fi
if [ ! -f "$JAR" ]; then
  mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
      -Dartifact=org.microemu:microemulator:$ME_VERSION -DoutputDirectory=target
fi

if [ -z "${DISPLAY:-}" ] || ! xdpyinfo >/dev/null 2>&1; then
  export DISPLAY=:99
  if ! xdpyinfo >/dev/null 2>&1; then
    Xvfb "$DISPLAY" -screen 0 1024x768x24 -nolisten tcp >/dev/null 2>&1 &
    xvfb=$!
    trap 'kill $xvfb' EXIT
    for i in $(seq 50); do xdpyinfo >/dev/null 2>&1 && break; sleep 0.1; done
  fi
fi

mkdir -p target/me-home   # MicroEmulator's settings and the games' saves (file RMS)
java -Duser.home=target/me-home -Duser.language="${LOCALE:-}" -cp "$JAR:run" org.microemu.app.Main \
    --quit --device device/device.xml --appclasspath target/classes com.cyreria.Selector \
    --propertiesjad run/bundle.jad "$@"
