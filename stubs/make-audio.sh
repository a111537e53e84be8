#!/bin/sh
# Makes the recordings of the Vosk stand-in: stubs/vosk-model/ (the model's words, espeak-ng's
# Russian voice at its default speed) and stubs/audio/ (the same words spoken slower and lower,
# for the ESP32 stand-in and the tests). Needs Debian's espeak-ng and sox.
set -e
cd "$(dirname "$0")"
mkdir -p vosk-model audio
for text in "джарвис" "стоп" "включи свет на кухне"; do
    espeak-ng -v ru -w /tmp/say.wav "$text"
    sox /tmp/say.wav -r 16000 -c 1 -b 16 "vosk-model/$text.wav"
    espeak-ng -v ru -s 140 -p 35 -w /tmp/say.wav "$text"
    sox /tmp/say.wav -r 16000 -c 1 -b 16 "audio/$text.wav"
done
rm -f /tmp/say.wav
