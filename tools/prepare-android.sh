#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class paths), links the app's
# and the libraries' resources with Debian's aapt (R classes + the resource APK), and writes the
# config that tells Robolectric where the app's manifest, assets and resources are.
# Argument: the path of the android-all jar (to compile R.java against).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
ANDROID_ALL=$1
rm -rf "$T/aar" "$T/gen" && mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes"
res_args=() pkgs=()
for scope in compile test; do
  [ -d "$T/aars/$scope" ] || continue
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$T/aars/$scope"/*.aar; do
    d=$T/aar/$(basename "$f" .aar); unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    [ $scope = test ] && continue
    if [ -d "$d/res" ]; then
      # aapt 1 knows neither <id name=".."/> in values files nor the API 31 attribute lStar.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android:fontVariationSettings"/>#g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
FW=/usr/share/android-framework-res/framework-res.apk
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets -I "$FW" -J "$T/gen" \
  --extra-packages "$extra" -F "$T/resources.ap_"
find "$T/gen" -name R.java -exec sed -i 's/ColorStateListItem_android_fontVariationSettings/ColorStateListItem_android_lStar/g' {} +
javac -nowarn -encoding UTF-8 -source 17 -target 17 -cp "$ANDROID_ALL" -d "$T/classes" $(find "$T/gen" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.wellaro.touch
PROPS
