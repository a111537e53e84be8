#!/bin/bash
# Runs the ESP32 stand-in against the service started by stubs/run.sh. Items are WAV files (paths
# from the project folder) and pauses, for example: stubs/esp.sh pause:1000 stubs/audio/стоп.wav
# It records what it is sent to target/esp-recording.wav.
set -e
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] || { echo "Start stubs/run.sh first: it builds the stand-ins." >&2; exit 1; }
exec java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.EspStubKt "$@"
