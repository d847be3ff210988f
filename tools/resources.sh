#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar (classes into target/classes, their META-INF/services files merged line by line),
# links every resource with Debian's aapt into R classes and target/resources.ap_, and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# The project's own R packages (the manifest package is added by aapt itself).
OWN="com.belribex.h5_hybrid_plugin com.belribex.csc_scan_picture_plugin com.belribex.opush com.rensanor.bgaqrcode
 com.rensanor.flutterpluginxwebview com.rensanor.mqttsdkplugin com.ralvalix.appupdateplugin"

mkdir -p $T/classes $T/services

res=() pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$name.aar")
    [ -f "$dir/classes.jar" ] && (cd $T/classes && jar xf "../aar/$name/classes.jar")
    for f in $T/classes/META-INF/services/*; do [ -f "$f" ] && awk 1 "$f" >> "$T/services/$(basename "$f")"; done
    rm -rf $T/classes/META-INF
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && pkgs+=("$pkg")
done
mkdir -p $T/classes/META-INF && cp -r $T/services $T/classes/META-INF/
pkgs+=($OWN)
mkdir -p $T/generated-sources/r
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_

mkdir -p $T/test-config/com/android/tools
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
PROPS
