#!/usr/bin/env bash
# Does what Gradle's Android plugin would: unpacks the AARs that Maven copied to target/aars, merges
# their classes into target/aar-classes, links the resources of the app, Capacitor and the AARs with
# Debian's aapt (R classes to target/gen, the app's own R.java stays in src), and tells Robolectric
# where the linked resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aar-classes" "$T/gen" "$T/assets"
mkdir -p "$T/aar" "$T/aar-classes" "$T/gen" "$T/assets" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/aar-classes" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 takes ids only as items
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done

cp -r "$CAP/assets/." "$T/assets/"
cp -r src/main/assets/. "$T/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$T/assets" -I "$FW" --min-sdk-version 23 --target-sdk-version 34 --extra-packages "$pkgs" \
  -J "$T/gen" -F "$T/resources.ap_"
# The app's R is src/main/java/fyi/interwoven/salati/R.java; res/values/public.xml keeps its ids.
mv "$T/gen/fyi/interwoven/salati/R.java" "$T/R.aapt.java" && rm -r "$T/gen/fyi"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=fyi.interwoven.salati
EOF
