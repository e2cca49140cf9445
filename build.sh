#!/usr/bin/env bash
# Does what Maven can't, in generate-sources: puts the AARs' classes into target/classes and,
# with Debian's aapt, builds the resource APK that Robolectric loads and the library R classes.
set -euo pipefail
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d classes; done
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  [ ! -s "$d/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt rejects the <id name="x"/> shorthand.
grep -rlZ '<id name=' aar/*/res | xargs -0r sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g'
# API 31 attributes that the AARs use and aapt's framework (API 29) lacks, at their real ids.
mkdir -p api31/res/values
echo '<manifest package="android"/>' > api31/AndroidManifest.xml
{ echo '<resources>'
  for a in lStar:647 windowSplashScreenBackground:62c windowSplashScreenAnimatedIcon:62d \
      windowSplashScreenAnimationDuration:62e windowSplashScreenIconBackgroundColor:630; do
    echo "<attr name=\"${a%:*}\"/><public type=\"attr\" name=\"${a%:*}\" id=\"0x01010${a#*:}\"/>"
  done
  echo '</resources>'; } > api31/res/values/attrs.xml
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M api31/AndroidManifest.xml -S api31/res -I $framework -F api31.apk
rm -rf assets && mkdir -p assets r && cp $cap/assets/* ../src/main/assets/* assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res "${res[@]}" \
  -A assets -I $framework -I api31.apk -F app.apk -J r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/app.apk" "$PWD/../src/main/AndroidManifest.xml" \
  > classes/com/android/tools/test_config.properties
