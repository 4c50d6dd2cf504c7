#!/usr/bin/env bash
# Starts Wellaro Touch for a person: the stub server (stubs/server) on 127.0.0.1 and the real
# MainActivity under Robolectric (src/test/java/com/wellaro/touch/AppHost.kt). Type a command a line
# (tap TEXT, type LABEL=VALUE, clear LABEL, wait MS, screen, shot FILE.png, back, pause, quit).
# Extra arguments go to Maven, e.g. -Dwellaro.script="tap Başlayalım →;screen;quit".
set -euo pipefail
cd "$(dirname "$0")/.."
fifo=$(mktemp -u /tmp/wellaro-cmds.XXXXXX)
mkfifo "$fifo"
exec 3<>"$fifo"   # held open read-write, so writing never blocks on the host
trap 'rm -f "$fifo"' EXIT
mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dwellaro.cmds="$fifo" "$@" &
pid=$!
# Forwards each typed line (a read with a timeout lost a line's first character); at the end of
# input, quit. Built-ins only, so killing the feeder leaves nothing reading the terminal.
{ while IFS= read -r line; do echo "$line"; done; echo quit; } <&0 >&3 &
feeder=$!
rc=0; wait $pid || rc=$?
kill $feeder 2>/dev/null || true
exit $rc
