#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class path (target/classes),
# makes R.java for the app and every library with Debian's aapt, and tells Robolectric where the resources are.
# Usage: build/aapt.sh <project dir> <build dir> <app package>
set -euo pipefail
base=$1 target=$2 pkg=$3
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars gen=$target/generated-sources/aapt out=$target/aapt
mkdir -p "$aars" "$target/classes" "$gen" "$out" "$target/test-classes/com/android/tools"

packages=() resdirs=()
for aar in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    touch "$dir/.unpacked"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && packages+=("$p")
  [ -d "$dir/res" ] && resdirs+=("$dir/res")
done

python3 "$base/build/fixres.py" "$framework" "$out/res-libs" "${resdirs[@]}"

args=()
for d in "$out"/res-libs/*/; do args+=(-S "$d"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I "$framework" -J "$gen" --custom-package "$pkg" --extra-packages "$extra" -F "$out/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF
