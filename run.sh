#!/bin/bash
# Starts the stand-in KuGou services and the MIDlet in MicroEmulator's window (240x320).
# PORT: the stand-in's port (8088). HEADLESS=1: no window. RATE=300: the stand-in sends files at 300 B/s. The card is $HOME/.microemulator/filesystem/e/.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8088}
mvn -q compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
java stubs/server/ServiceStub.java --port "$PORT" --data stubs/catalogue ${RATE:+--rate "$RATE"} &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
until curl -s -o /dev/null "http://127.0.0.1:$PORT/"; do sleep 0.5; done
# the JAD hands the MIDlet the gateway address: the stand-in
printf 'MIDlet-Name: KuGouPlayer\nMIDlet-Vendor: KuGou\nMIDlet-Version: 2.3.2\nMIDlet-1: KuGouPlayer,,KuGouPlayer\nKuGou-Gateway: 127.0.0.1:%s\n' "$PORT" > target/kugou.jad
# sound without a sound card: a PulseAudio null sink (see README)
if [ -z "$PULSE_SERVER" ] && command -v pulseaudio >/dev/null; then
  pgrep -f "socket=/tmp/pa.sock" >/dev/null || { rm -f /tmp/pa.sock; pulseaudio --daemonize=yes --exit-idle-time=-1 -n --load="module-null-sink" \
      --load="module-native-protocol-unix auth-anonymous=1 socket=/tmp/pa.sock"; }
  export PULSE_SERVER=unix:/tmp/pa.sock
fi
MAIN="org.microemu.app.Main --resizableDevice 240 320"
[ -n "$HEADLESS" ] && MAIN=org.microemu.app.Headless
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/classes:$(cat target/cp.txt)" \
    $MAIN --impl org.microemu.cldc.file.FileSystem --propertiesjad target/kugou.jad KuGouPlayer
