#!/bin/bash
# Starts the Home Assistant and Realtime API stand-ins in the background and the service in the
# foreground, all on 127.0.0.1, with the Vosk stand-in ahead of the Vosk jar on the class path.
# Any setting can be overridden from the environment, REALTIME_CALLS too. Ctrl-C stops all three.
set -e
cd "$(dirname "$0")/.."
[ -d target/test-classes/stubs ] || mvn -B -q package -DskipTests
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"

export HA_URL="${HA_URL:-http://127.0.0.1:8123}" HA_TOKEN="${HA_TOKEN:-stub-ha-token}"
export OPENAI_URL="${OPENAI_URL:-ws://127.0.0.1:8765/v1/realtime}" OPENAI_KEY="${OPENAI_KEY:-stub-openai-key}"
export VOSK_MODEL_PATH="${VOSK_MODEL_PATH:-stubs/vosk-model}" LOG_ENABLED="${LOG_ENABLED:-true}"
[ -n "${REALTIME_CALLS+set}" ] || export REALTIME_CALLS='control_device {"entity_id":"light.kitchen","action":"turn_on"}'

java -cp "$CP" stubs.HomeAssistantStubKt 8123 & HA=$!
java -cp "$CP" stubs.RealtimeStubKt 8765 & RT=$!
trap 'kill $HA $RT 2>/dev/null' EXIT
for port in 8123 8765; do
    until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.2; done
done
java -cp "$CP" org.example.MainKt
