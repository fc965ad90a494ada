#!/usr/bin/env bash
# Does the Android build tools' part for Maven: unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes) and packages the app's and the libraries'
# resources with Debian's aapt, for Robolectric. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/target"
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf aar-x generated-sources/r lstar
mkdir -p aar-x classes generated-sources/r test-classes/com/android/tools lstar/res/values
res=() packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows only the long form of an id item.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# Debian's framework-res predates android:lStar (API 31), which core and camera-view use.
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>' \
  > lstar/res/values/public.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar/lstar.apk
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I "$fw" -I lstar/lstar.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J generated-sources/r -F resources.ap_ 2>&1 | { grep -v '^ResourceType W' || true; }
# The committed R.java holds the app's ids.
rm generated-sources/r/us/zensabex/prompt/R.java
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
