#!/bin/sh
# Brings up what the tests and the example need, each only when it is not up yet, installing what
# is missing (as root): the cgroupfs stand-in (stubs/cgroupfs.py) at /run/cgroupfs/cpu, and a real
# Elasticsearch 6.8 server on 127.0.0.1:9200.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)

install() {
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$@" >/dev/null
}

# waits up to $1 seconds for the command that follows to succeed
await() {
    seconds=$1
    shift
    while ! "$@" >/dev/null 2>&1; do
        [ "$seconds" -gt 0 ] || return 1
        seconds=$((seconds - 1))
        sleep 1
    done
}

mounted() {
    [ -n "$("$stubs/bin/mount")" ]
}

if ! mounted; then
    /usr/bin/python3 -c "import fusepy" 2>/dev/null || install python3-fusepy
    umount /run/cgroupfs/cpu 2>/dev/null || true
    mkdir -p /run/cgroupfs/cpu
    nohup /usr/bin/python3 "$stubs/cgroupfs.py" /run/cgroupfs/cpu >/tmp/cgroupfs.log 2>&1 &
    await 10 mounted || { cat /tmp/cgroupfs.log; exit 1; }
fi

es=/opt/elasticsearch-6.8.23
if ! curl -s http://127.0.0.1:9200 >/dev/null 2>&1; then
    command -v curl >/dev/null && command -v unzip >/dev/null || install curl unzip
    if [ ! -d "$es" ]; then
        mvn -B -q dependency:copy -Dartifact=org.elasticsearch.distribution.zip:elasticsearch-oss:6.8.23:zip \
            -DoutputDirectory=/tmp/elasticsearch-oss
        unzip -q /tmp/elasticsearch-oss/elasticsearch-oss-6.8.23.zip -d /opt
    fi
    # it refuses to run as root
    id elasticsearch >/dev/null 2>&1 || useradd --system --no-create-home elasticsearch
    chown -R elasticsearch "$es"
    su elasticsearch -s /bin/sh -c "ES_JAVA_OPTS='-Xms512m -Xmx512m' $es/bin/elasticsearch -d -p $es/pid \
        -Ediscovery.type=single-node -Enetwork.host=127.0.0.1"
    await 120 curl -sf "http://127.0.0.1:9200/_cluster/health?wait_for_status=yellow" || { tail -30 "$es/logs/elasticsearch.log"; exit 1; }
fi
