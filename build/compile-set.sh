#!/usr/bin/env bash
# Rewrites pom.xml's compile-set block with the files that don't compile yet (after `mvn generate-sources`).
set -euo pipefail
cd "$(dirname "$0")/.."
echo "$(cat target/classpath.txt):target/aar-classes" > target/compile-cp.txt
exec ../shared/compile-set --cp @target/compile-cp.txt --src src/main/java --src target/generated-sources/r --src stubs/java --pom pom.xml "$@"
