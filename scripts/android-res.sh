#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs copied to target/aar, puts their classes on the
# class path (target/classes) and has aapt compile the manifest, the app's res/ (first, so its
# styles win), Capacitor's and the AARs' res/ and the assets into target/resources.ap_, writing R
# for Capacitor and the libraries. The app keeps its own src/main/java/jp/evnerix/toppage/R.java.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/assets target/generated-sources/r
mkdir -p target/aar-x target/classes target/assets target/generated-sources/r
res=(-S src/main/res -S $cap/res)
pkgs=
for a in target/aar/*.aar; do
  d=target/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
# aapt 1 knows neither the <id/> shorthand nor android:lStar (API 31): an attr of the app's own
# named android_lStar keeps the styleable field that androidx.core reads.
sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
  target/aar-x/*/res/values/values.xml
# Robolectric reads the assets from the resource apk.
cp -r src/main/assets/. $cap/assets/. target/assets
aapt package -f --auto-add-overlay --non-constant-id -m -M src/main/AndroidManifest.xml "${res[@]}" \
  -A target/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
