#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts (called by pom.xml, argument: Capacitor's
# src/main). Unpacks the classes of the AARs that the build copied to target/aar into
# target/classes, fixes two things in their res that Debian's aapt cannot read, and links the
# app's res with Capacitor's and the libraries' into target/app-res.apk, writing the libraries'
# R classes. The app keeps its committed R.java; res/values/public.xml pins its ids.
set -euo pipefail
cap=$1
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar/x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<attr name="android:lStar"\s*/>##g' \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/app-res.apk" -J "$t/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
# Robolectric reads this from the class path.
cat > "$t/classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$PWD/$t/app-res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calriro.app
CFG
