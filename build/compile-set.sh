#!/usr/bin/env bash
# Rewrites pom.xml's compile-set block with the files that don't compile yet (after `mvn generate-sources`).
set -euo pipefail
cd "$(dirname "$0")/.."
echo "$(cat target/classpath.txt):target/aar-classes" > target/compile-cp.txt
# px/mw/android/R$drawable.java stays out for good (aapt generates px.mw.android.R.drawable, the same
# class file), so the sources are taken from a linked copy without it.
rm -rf target/compile-src && cp -al src/main/java target/compile-src && rm -f 'target/compile-src/px/mw/android/R$drawable.java'
exec ../shared/compile-set --cp @target/compile-cp.txt --src target/compile-src --src target/generated-sources/r --src stubs/java --pom pom.xml "$@"
