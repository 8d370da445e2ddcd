#!/usr/bin/env bash
# Starts the client: builds the jar, starts the server stand-in from stubs/ (when present) on 127.0.0.1,
# and runs com.ea.product.MainMIDlet in MicroEmulator 2.0.4 with the app properties of src/main/jad/client.jad.
# Where there is no display, it runs under Xvfb on :77.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
EMU="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
if [ -f stubs/server.py ]; then
    python3 stubs/server.py &
    trap 'kill $! 2>/dev/null' EXIT
fi
if [ -z "$DISPLAY" ]; then
    Xvfb :77 -screen 0 480x640x24 >/dev/null 2>&1 &
    export DISPLAY=:77
    sleep 1
fi
java -cp "$EMU" org.microemu.app.Main --appclasspath target/client-1.0.jar \
    --propertiesjad src/main/jad/client.jad com.ea.product.MainMIDlet
