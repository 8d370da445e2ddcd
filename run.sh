#!/usr/bin/env bash
# Starts the client: builds the jar, starts the server stand-in from stubs/ (when present) on 127.0.0.1,
# and runs com.ea.product.MainMIDlet in MicroEmulator 2.0.4 with the app properties of src/main/jad/client.jad.
# HTTP reads time out after 20 s as on a phone (the client's "timeout" path). Where there is no display, it runs under Xvfb on :77.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
EMU="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
if [ -f stubs/server/main.py ]; then
    python3 stubs/server/main.py &
    SERVER=$!
    trap 'kill $SERVER 2>/dev/null' EXIT
fi
if [ -z "$DISPLAY" ]; then
    Xvfb :77 -screen 0 480x640x24 >/dev/null 2>&1 &
    export DISPLAY=:77
    sleep 1
fi
java -Dsun.net.client.defaultConnectTimeout=15000 -Dsun.net.client.defaultReadTimeout=20000 -cp "$EMU" org.microemu.app.Main --appclasspath target/client-1.0.jar \
    --propertiesjad src/main/jad/client.jad com.ea.product.MainMIDlet
