#!/usr/bin/env bash
# Lead's landing step: regenerate R, recompute the compile set, build and test, check limits, commit.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -o -q generate-sources 2>&1 | grep -v "nothing matches overlay" | grep -E "error|ERROR" && exit 1
bash build/compile-set.sh > target/compile-set.out 2> target/compile-set.err
tail -2 target/compile-set.err
mvn -o -q test 2>&1 | grep -v "nothing matches overlay" | tail -30
python3 ../shared/limits . | tail -4
