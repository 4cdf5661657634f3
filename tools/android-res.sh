#!/usr/bin/env bash
# Build step called by Maven at initialize: unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes on the classpath folder, fixes their res for Debian's aapt
# (API 29 framework) and runs aapt once for R.java and the resource APK that Robolectric reads.
# Usage: tools/android-res.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
fw=/usr/share/android-framework-res/framework-res.apk
[ -f "$fw" ] || { echo "android-res: $fw missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

rm -rf "$out/aar" "$out/aar-jars" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/aar-jars" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res_args=()
packages=()
for f in "$out"/aars/*.aar; do
  name=$(basename "$f" .aar)
  dir="$out/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$f" -d "$dir"
  [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$out/aar-jars/$name.jar"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && cp "$j" "$out/aar-jars/$name-$(basename "$j")"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<string name=/<string formatted="false" name=/g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# com.richpath is the stand-in library in stubs/libs (its res in stubs/res) whose R the code reads.
packages+=(com.richpath)
[ -d "$base/stubs/res" ] && res_args+=(-S "$base/stubs/res")
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$fw" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$extra"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.ru.autoins
EOF
