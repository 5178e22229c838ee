#!/usr/bin/env bash
# Sets up the token stand-in, then runs the example with the CA server stand-in running.
# Usage: bash example/run.sh PIN [TEXT]
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/setup-token.sh
bash stubs/run.sh SignExample "$@"
