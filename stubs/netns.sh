#!/bin/bash
# Stand-in for the tablet's Ethernet and the simulator PCs on it (the app's roboguide/ search).
# Run as root: makes network namespaces joined by a bridge of their own (namespace rgtest-br):
#   rgtest-app   eth0 10.200.0.2/24  - the app; the given command runs here
#   rgtest-sim1  eth0 10.200.0.9/24  - stubs/roboguide.py "RG-ALPHA"
#   rgtest-sim2  eth0 10.200.0.12/24 - stubs/roboguide.py "RG-BETA"
# Nothing is attached to the machine's own network, so the search broadcast stays inside.
# Everything is removed on exit (and leftovers of an earlier run before starting).
# The command sees RG_NETNS=1 and RG_SIM_PIDS (the stand-ins' process ids, for a test that
# stops them with SIGSTOP/SIGCONT to search where nothing answers).
# Usage: bash stubs/netns.sh mvn -B -o test [-Dtest=...]
set -euo pipefail
[ "$(id -u)" = 0 ] || { echo "netns.sh: run as root" >&2; exit 1; }
[ $# -gt 0 ] || { echo "usage: $0 command [args...]" >&2; exit 2; }

HERE=$(cd "$(dirname "$0")" && pwd)
PY=$(command -v python3)
APP=rgtest-app
BR=rgtest-br
SIMS=("rgtest-sim1 10.200.0.9 RG-ALPHA" "rgtest-sim2 10.200.0.12 RG-BETA")
LOG_DIR=${TMPDIR:-/tmp}

cleanup() {
    for ns in rgtest-sim1 rgtest-sim2 "$APP" "$BR"; do
        [ -e "/var/run/netns/$ns" ] || continue
        pids=$(ip netns pids "$ns" 2>/dev/null || true)
        if [ -n "$pids" ]; then
            kill -CONT $pids 2>/dev/null || true
            kill $pids 2>/dev/null || true
        fi
        ip netns del "$ns" 2>/dev/null || true
    done
}
cleanup
trap cleanup EXIT
trap 'exit 130' INT TERM

ip netns add "$BR"
ip -n "$BR" link set lo up
ip -n "$BR" link add br0 type bridge
ip -n "$BR" link set br0 up

i=0
add_host() { # namespace address/prefix
    ip netns add "$1"
    ip -n "$1" link set lo up
    ip -n "$BR" link add "p$i" type veth peer name eth0 netns "$1"
    ip -n "$BR" link set "p$i" master br0 up
    ip -n "$1" addr add "$2" dev eth0
    ip -n "$1" link set eth0 up
    i=$((i + 1))
}
add_host "$APP" 10.200.0.2/24

pids=""
for sim in "${SIMS[@]}"; do
    read -r ns addr name <<<"$sim"
    add_host "$ns" "$addr/24"
    ip netns exec "$ns" "$PY" "$HERE/roboguide.py" --name "$name" --address "$addr" \
        >"$LOG_DIR/$ns.log" 2>&1 &
    pids="$pids $!"
done

# Wait until each stand-in serves its page, seen from the app's namespace.
for sim in "${SIMS[@]}"; do
    read -r ns addr name <<<"$sim"
    for _ in $(seq 50); do
        ip netns exec "$APP" bash -c "exec 3<>/dev/tcp/$addr/80" 2>/dev/null && break
        sleep 0.2
    done || true
    ip netns exec "$APP" bash -c "exec 3<>/dev/tcp/$addr/80" 2>/dev/null \
        || { echo "netns.sh: $name at $addr did not start (see $LOG_DIR/$ns.log)" >&2; exit 1; }
done

rc=0
ip netns exec "$APP" env RG_NETNS=1 RG_SIM_PIDS="${pids# }" "$@" || rc=$?
exit $rc
