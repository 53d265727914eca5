#!/usr/bin/env bash
# The start: launches FasterActivity under Robolectric (start/Start.kt) and applies the user's
# actions, one per argument, or one per line on stdin when no argument is given.
set -euo pipefail
cd "$(dirname "$0")/.."
input=$(mktemp)
trap 'rm -f "$input"' EXIT
if [ $# -gt 0 ]; then printf '%s\n' "$@" > "$input"; else cat > "$input"; fi
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.input="$input"
