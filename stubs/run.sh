#!/usr/bin/env bash
# Runs a main class of the library, the example or a stand-in, with the JDK flags the library
# needs, on the test classpath. Unless the class is the CA server itself, the CA server stand-in
# (stubs.CaServer) runs on localhost:8089 meanwhile and is stopped afterwards.
# Usage: bash stubs/run.sh CLASS [ARGS...]   (RUN_DIR=folder runs the class from that folder)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP=$PWD/target/classes:$PWD/target/test-classes:$(cat target/classpath.txt)
FLAGS="--add-modules jdk.crypto.cryptoki --add-exports java.base/sun.security.pkcs=ALL-UNNAMED --add-exports java.base/sun.security.x509=ALL-UNNAMED --add-exports java.base/sun.security.util=ALL-UNNAMED --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED"
if [ "$1" != stubs.CaServer ]; then
    java -cp "$CP" stubs.CaServer >/dev/null & server=$!
    trap 'kill $server' EXIT
    for _ in $(seq 50); do (exec 3<>/dev/tcp/localhost/8089) 2>/dev/null && break; sleep 0.2; done
fi
cd "${RUN_DIR:-.}"
java $FLAGS -cp "$CP" "$@"
