#!/bin/sh
# Sample tool launcher: records the arguments it was started with, one run a line.
dir=$(cd "$(dirname "$0")/.." && pwd)
echo "$@" >> "${SAMPLE_TOOL_ARGS_FILE:-$dir/launched-args.txt}"
# and the environment variables that name a file right in its channel folder (its VM options file)
env | grep "=$(dirname "$dir")/[^/]*$" >> "$dir/launched-env.txt"
