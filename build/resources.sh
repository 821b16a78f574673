#!/usr/bin/env bash
# Run by Maven (generate-sources). Does what Android's build does for an app with AAR libraries:
# puts each AAR's classes on the class paths, links the app's, Capacitor's and the AARs' resources
# into one table with aapt2, writes an R for every package, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; R=$T/res; CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$R" "$T/generated-sources/r"
mkdir -p "$R/flat" "$R/aar" "$R/assets" "$R/android/res/values" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# Framework attrs newer than Debian's API 29 framework-res.apk, with their API 35 ids.
cat > "$R/android/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
  <attr name="windowSplashScreenBackground" format="color"/><public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
  <attr name="windowSplashScreenAnimatedIcon" format="reference"/><public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
  <attr name="windowSplashScreenAnimationDuration" format="integer"/><public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
  <attr name="windowSplashScreenIconBackgroundColor" format="color"/><public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
XML
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$R/android/AndroidManifest.xml"
aapt2 compile --dir "$R/android/res" -o "$R/android.zip"
aapt2 link -x -o "$R/android.apk" -I "$FW" --manifest "$R/android/AndroidManifest.xml" "$R/android.zip"

overlays=(); packages=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$R/aar/$name
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o "$R/flat/$name.zip"
    overlays+=(-R "$R/flat/$name.zip")
  fi
done
for aar in "$T"/test-aar/*.aar; do unzip -p "$aar" classes.jar > "$R/test.jar"; unzip -qo "$R/test.jar" -d "$T/test-classes"; done

aapt2 compile --dir "$CAP/res" -o "$R/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$R/flat/app.zip"
cp -r "$CAP/assets/." "$R/assets/"

# The ids that ResourceIds hard-codes (a style's dots stand as underscores in Java).
awk '/static final class/ {type=$5} /public static int/ {name=$4; if (type=="style") gsub("_", ".", name);
  sub(";", "", $6); print "cn.altafen.youra:" type "/" name " = " $6}' \
  src/main/java/cn/altafen/youra/ResourceIds.java > "$R/stable-ids.txt"

aapt2 link -o "$R/resources.apk" -I "$FW" -I "$R/android.apk" --manifest src/main/AndroidManifest.xml \
  "${overlays[@]}" -R "$R/flat/capacitor.zip" -R "$R/flat/app.zip" --auto-add-overlay \
  --stable-ids "$R/stable-ids.txt" --java "$T/generated-sources/r" --extra-packages "$packages" \
  -A "$R/assets" --min-sdk-version 23 --target-sdk-version 35

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$R/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$R/assets
android_custom_package=cn.altafen.youra
PROPS
