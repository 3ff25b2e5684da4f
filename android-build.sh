#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aar-compile and target/aar-test, puts their classes on the class paths, and makes the
# R classes and the resource apk (for Robolectric) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # $1: aar file, $2: class output folder
  local name dir
  name=$(basename "$1" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qq -o "$1" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
  done
  return 0
}

for aar in "$target"/aar-compile/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-test/*.aar; do
  [ -f "$target/aar-compile/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# The first folder that holds a resource wins: the app's, then design, appcompat, recyclerview, the rest.
res=(-S src/main/res)
packages=builders.are.we.waf
for first in com.android.support.design com.android.support.appcompat-v7 com.android.support.recyclerview-v7; do
  for dir in "$target"/aar/"$first"-*; do [ -d "$dir/res" ] && res+=(-S "$dir/res"); done
done
for dir in "$target"/aar/*; do
  case "$(basename "$dir")" in
    com.android.support.design-*|com.android.support.appcompat-v7-*|com.android.support.recyclerview-v7-*) ;;
    *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;;
  esac
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=builders.are.we.keyplan.uitzend
EOF
