#!/bin/sh
# Android build steps that Maven has no plugin for, run in generate-sources:
# - unpacks the AAR dependencies that maven-dependency-plugin copied into target/aar: their
#   classes go to target/classes (target/test-classes for test-only AARs), their res/ to aapt;
# - Debian's aapt makes R for the app (both of its packages) and for each library, and packages
#   the manifest, resources and assets into target/resources.ap_, which Robolectric loads through
#   com/android/tools/test_config.properties.
set -eu
base=$1
out=$2
work="$out/aar/unpacked"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$work"
mkdir -p "$work" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res=""
packages="jp.co.dorvavio.dtalkerhelp_lib"
for aar in "$out"/aar/compile/*.aar; do
    dir="$work/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$out/classes"
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
for aar in "$out"/aar/test/*.aar; do
    if [ -f "$out/aar/compile/$(basename "$aar")" ]; then
        continue
    fi
    dir="$work/test-$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$out/test-classes"
done

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" $res \
    -A "$base/src/main/assets" \
    -I "$framework" \
    --extra-packages "$packages" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=jp.co.dorvavio.dtalkercameratalk
PROPS
