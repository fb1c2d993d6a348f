#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes onto the class
# path, res/ to aapt), makes R.java for the app, its library R packages and each AAR, and the
# resources apk that Robolectric loads through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=(-S src/main/res)
PKGS=br.com.elnoza.integrador:com.elnoza.ciandt.gms.samples.vision:br.com.quatelio.android:br.com.quatelio.pager:br.com.elnoza.tracking
for aar in "$T"/aar/*.aar; do
    d="$T/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$d"
    (cd "$d" && unzip -qo "$aar")
    [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar")
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# test-only AARs (Robolectric's androidx.test): classes for the tests
for aar in "$T"/aar-test/*.aar; do
    [ -f "$aar" ] && unzip -qo "$aar" classes.jar -d "$T/aar-unpacked/test" && (cd "$T/test-classes" && unzip -qo "$T/aar-unpacked/test/classes.jar")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --custom-package br.com.elnoza.integrador --extra-packages "$PKGS" \
    -M src/main/AndroidManifest.xml "${RES[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the app's Manifest (its permission names) is in the source tree already
rm -f "$T"/generated-sources/r/br/com/elnoza/integrador/Manifest.java
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.com.elnoza.integrador
P
