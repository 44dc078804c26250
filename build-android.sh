#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that copy-dependencies
# gathered (classes into the class folders, resources kept for aapt), then runs Debian's aapt to
# make R.java and the resource package (.ap_) that Robolectric reads.
# Usage: build-android.sh <aar dir> <R source dir> <resource .ap_>
set -euo pipefail
aars=$1 rdir=$2 apk=$3
cd "$(dirname "$0")"
res_args=() packages=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar) scope=$(basename "$(dirname "$aar")")
  out="$aars/unpacked/$name"
  if [ ! -d "$out" ]; then
    mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
    classes=target/classes; [ "$scope" = test ] && classes=target/test-aar-classes
    mkdir -p "$classes"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
  fi
  if [ "$scope" = main ]; then
    [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ] && res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$rdir"
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$apk" \
  --extra-packages "$extra"
