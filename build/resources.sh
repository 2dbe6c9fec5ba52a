#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes where javac and the tests find them, and links the resources with Debian's aapt
# into the R classes and the resource APK that Robolectric loads.
set -euo pipefail
target=${1:-target}
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
aars=$target/aars
out=$target/aar
gen=$target/generated-sources/r
rm -rf "$out" "$gen" "$target/aar-classes" "$target/aar-assets"
mkdir -p "$out" "$gen" "$target/aar-classes" "$target/classes" "$target/aar-assets"
resargs=()
packages=(px.mw.android px.and.utils com.umeng.umzid)
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$out/$name"
    for jar in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$target/aar-classes" -x 'META-INF/*' 2>/dev/null || true
    done
    # the libraries' assets (pdfbox-android's font and glyph lists) go into the resource APK too
    [ -d "$out/$name/assets" ] && cp -r "$out/$name/assets/." "$target/aar-assets/"
    if [ -d "$out/$name/res" ] && [ -n "$(ls -A "$out/$name/res")" ]; then
        # aapt v1 reads an id only in the form <item type="id">
        find "$out/$name/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' {} +
        resargs+=(-S "$out/$name/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
cp -r "$target/aar-classes/." "$target/classes/"
# the classes of the AARs that only the tests and the run need (Robolectric's androidx.test, tracing)
rm -rf "$target/test-aar-classes" && mkdir -p "$target/test-aar-classes"
for aar in "$target"/test-aars/*.aar; do
    [ -f "$aar" ] && [ ! -f "$aars/$(basename "$aar")" ] || continue
    unzip -q -o -j "$aar" classes.jar -d "$target/test-aar-tmp" && unzip -q -o "$target/test-aar-tmp/classes.jar" -d "$target/test-aar-classes" -x 'META-INF/*' || true
    rm -rf "$target/test-aar-tmp"
done
# the bundled reference database, made from its readable rows
python3 build/reference.py src/main/reference/reference.txt src/main/res/raw/reference.gzip
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m -J "$gen" --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
    -A "$target/aar-assets" -I "$framework" -F "$target/app.ap_" --extra-packages "$extra"
# The build's own time, which the app shows as its build date and measures its age against.
mkdir -p "$gen/px/mw/android"
cat > "$gen/px/mw/android/BuildTime.java" <<JAVA
package px.mw.android;

/** Written by the build (build/resources.sh): when this build was made. */
public final class BuildTime {
    public static final long MILLIS = $(date +%s%3N)L;
}
JAVA
# Robolectric reads where the manifest and the linked resources are from this file on the class path.
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$target/app.ap_
android_custom_package=px.mw.android.aihealth.patient.chnlive.production
PROPS
