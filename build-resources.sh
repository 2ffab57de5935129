#!/usr/bin/env bash
# Called by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied, puts their
# classes on the classpath, links every res/ folder with Debian's aapt2 into one APK, writes R for the app
# (app.recipes) and each library, and tells Robolectric where the binary resources are.
# Usage: build-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
aapt2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

mkdir -p "$out/aar" "$out/res" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
packages=()
libs=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # exit code 11: an empty jar
      [ -f "$jar" ] && { unzip -qqo "$jar" -d "$out/classes" || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      "$aapt2" compile --dir "$dir/res" -o "$out/res/$name.zip"
    fi
    touch "$dir/.done"
  fi
  if [ -f "$out/res/$name.zip" ]; then
    libs+=(-R "$out/res/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -f "$out/res/app.zip"
"$aapt2" compile --dir "$base/src/main/res" -o "$out/res/app.zip"
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
"$aapt2" link -o "$out/app.apk" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${libs[@]}" -R "$out/res/app.zip" \
  --java "$out/generated-sources/r" --custom-package app.recipes --extra-packages "$extra"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=app.recipes
EOF
# The app reads data/data/<package>/… relative to its working directory (/ on a device).
mkdir -p "$out/device/data/data/com.seltaria.porkrecipes"
