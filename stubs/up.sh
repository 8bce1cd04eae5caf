#!/bin/sh
# Brings up what the tests and the example need, each only when it is not up yet, installing what
# is missing (as root): the cgroupfs stand-in (stubs/cgroupfs.py) at /run/cgroupfs/cpu.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)

if [ -z "$("$stubs/bin/mount")" ]; then
    if ! /usr/bin/python3 -c "import fusepy" 2>/dev/null; then
        apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq python3-fusepy >/dev/null
    fi
    umount /run/cgroupfs/cpu 2>/dev/null || true
    mkdir -p /run/cgroupfs/cpu
    nohup /usr/bin/python3 "$stubs/cgroupfs.py" /run/cgroupfs/cpu >/tmp/cgroupfs.log 2>&1 &
    for _ in 1 2 3 4 5 6 7 8 9 10; do
        [ -n "$("$stubs/bin/mount")" ] && break
        sleep 1
    done
    [ -n "$("$stubs/bin/mount")" ] || { cat /tmp/cgroupfs.log; exit 1; }
fi
