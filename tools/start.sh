#!/usr/bin/env bash
# Starts Wellaro Touch for a person: the stub server (stubs/server) on 127.0.0.1 and the real
# MainActivity under Robolectric (src/test/java/com/wellaro/touch/AppHost.kt). Type a command a line
# (tap TEXT, type LABEL=VALUE, wait MS, screen, shot FILE.png, back, pause, quit).
# Extra arguments go to Maven, e.g. -Dwellaro.script="tap Başlayalım →;screen;quit".
set -euo pipefail
cd "$(dirname "$0")/.."
fifo=$(mktemp -u /tmp/wellaro-cmds.XXXXXX)
mkfifo "$fifo"
trap 'rm -f "$fifo"' EXIT
mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dwellaro.cmds="$fifo" "$@" &
pid=$!
line=
while [ "$line" != quit ] && kill -0 $pid 2>/dev/null; do
  IFS= read -r line || line=quit
  echo "$line" > "$fifo"
done
wait $pid
