#!/bin/sh
# Build step, run by pom.xml in generate-sources: unpacks the AARs onto the class path and links
# the resources with aapt into R (target/generated-sources/r) and target/resources.ap_ for
# Robolectric.
set -e
FRAMEWORK=$1
T=${2:-target}
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
RES=""
PKGS="com.welrovik.ultralabtools:com.welrovik.basecomponents"
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  case $name in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
    touch "$dir/.unpacked"
  fi
  case $name in androidx.test.*) continue ;; esac
  [ -d "$dir/res" ] && RES="$RES -S $dir/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
done


ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I "$FRAMEWORK" -J $T/generated-sources/r \
  --custom-package com.welrovik.filterloop --extra-packages "$PKGS" \
  -F $T/resources.ap_
