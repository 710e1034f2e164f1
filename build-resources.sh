#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AndroidX AARs (which Maven leaves off the class
# path) into the class folders, then compiles src/main/res with Debian's aapt into R.java for the
# app and each library package, and into the resource apk that Robolectric loads.
# Usage: build-resources.sh <target dir> <generated R dir>
set -euo pipefail
target=$1
gen=$2
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aars
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"

main_aars=$(tr ':' '\n' < "$target/aars-main.txt")
test_aars=$(tr ':' '\n' < "$target/aars-test.txt")

res_args=()
packages=()
for aar in $test_aars; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if grep -qxF "$aar" <<< "$main_aars"; then classes=$target/classes; else classes=$target/test-classes; fi
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
      # Three things in these AARs that aapt v1 cannot read.
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g'
      find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
    fi
    touch "$dir/.done"
  fi
  if grep -qxF "$aar" <<< "$main_aars" && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

mkdir -p "$target/apk"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$target/apk/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
echo "android_resource_apk=$target/apk/resources.ap_" > "$config/test_config.properties"
