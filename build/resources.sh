#!/usr/bin/env bash
# Called by pom.xml at generate-sources, after the AARs are copied into target/aar.
# Puts each AAR's classes on the class path (target/classes), packs every resource with Debian's
# aapt against framework-res.apk into target/res.apk, generates R for the app and each library
# package with resources, and writes the config that Robolectric reads from the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"

res_args=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for file in "$T"/aar/*.aar; do
  aar=${file%.aar}/
  [ -d "$aar" ] || (mkdir -p "$aar" && cd "$aar" && jar xf "$file")
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$T/classes" && jar xf "$jar")
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    # aapt 1 takes ids in values files only as <item type="id" .../>.
    find "$aar"res -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "${aar%/}/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  fi
done
rm -rf "$T/classes/META-INF"

rm -rf "$T/assets" && mkdir -p "$T/assets"
cp -r src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"

aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A "$T/assets" --auto-add-overlay --extra-packages "$packages" -I "$FRAMEWORK" -F "$T/res.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=cn.com.jxjtjt.jtApp
PROPS
