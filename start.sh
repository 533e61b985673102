#!/usr/bin/env bash
# One command to run the agile data engine on this machine: installs what is missing, starts
# MariaDB and RabbitMQ, builds, starts the remote-services stand-in (port 18090) and the engine
# (port 8086), and waits until the engine answers. Logs and pids: target/run/.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
RUN=$ROOT/target/run
PROPS=agiledataengine/src/main/resources/application.properties
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo

# build tools
tools=()
command -v java >/dev/null || tools+=(openjdk-17-jdk-headless)
command -v mvn >/dev/null || tools+=(maven)
command -v curl >/dev/null || tools+=(curl)
if [ ${#tools[@]} -gt 0 ]; then
    $SUDO apt-get update -q
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${tools[@]}"
fi

# MariaDB, RabbitMQ, the database and its user
scripts/services.sh

# build
mvn -B -q -DskipTests install
mvn -B -q -f stubs/pom.xml dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/runtime-classpath.txt

mkdir -p "$RUN"
answers() { [ "$(curl -s -o /dev/null -w '%{http_code}' "$1" || true)" != "000" ]; }

# start <name> <url that answers when up> <command...>: stops the process a former run left, starts
# the new one in the background and waits until it answers
start() {
    local name=$1 url=$2; shift 2
    local old
    old=$(cat "$RUN/$name.pid" 2>/dev/null || true)
    if [ -n "$old" ] && ps -p "$old" -o args= 2>/dev/null | grep -qF -- "${@: -1}"; then
        kill "$old"
        while kill -0 "$old" 2>/dev/null; do sleep 1; done
    fi
    nohup "$@" > "$RUN/$name.log" 2>&1 &
    echo $! > "$RUN/$name.pid"
    for _ in $(seq 180); do
        if answers "$url"; then echo "$name is up: $url (log $RUN/$name.log)"; return 0; fi
        if ! kill -0 "$(cat "$RUN/$name.pid")" 2>/dev/null; then break; fi
        sleep 1
    done
    echo "$name did not come up; last lines of $RUN/$name.log:" >&2
    tail -n 40 "$RUN/$name.log" >&2
    return 1
}

start remote-services http://127.0.0.1:18090/ \
    java -cp "stubs/target/classes:$(cat stubs/target/runtime-classpath.txt)" stubs.remote.RemoteServices

port=$(sed -n 's/^server.port=//p' "$PROPS" | tail -1)
cd "$RUN"   # the engine writes its Excel exports into the directory it runs in
start agiledataengine "http://127.0.0.1:${port:-8086}/" \
    java -jar "$ROOT/agiledataengine/target/agiledataengine-1.0.0.jar"

echo "The agile data engine answers on http://127.0.0.1:${port:-8086}/ (stop: kill \$(cat $RUN/agiledataengine.pid) \$(cat $RUN/remote-services.pid))"
