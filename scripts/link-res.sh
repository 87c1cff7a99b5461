#!/usr/bin/env bash
# Explodes the AARs Maven copied into target/aar, puts their classes on the class path (test-only ones
# on the test class path) and links src/main/res with every library's res by Debian's aapt: it makes
# com.lanvelor.R, each library's R and target/resources.ap_, the resource APK Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; X=$T/aar/x; GEN=$T/generated-sources/r
stamp=$(ls $T/aar/test $T/aar/runtime | md5sum)
if [ "$(cat $X/.stamp 2>/dev/null)" != "$stamp" ] || [ ! -d $T/classes/androidx ]; then
  rm -rf "$X" $T/classes $T/test-classes; mkdir -p "$X" $T/classes $T/test-classes
  for aar in $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar); d=$X/$name
    unzip -q -o "$aar" -d "$d"
    out=$T/test-classes; [ -f $T/aar/runtime/$name.aar ] && out=$T/classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out; done
    [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
  done
  echo "$stamp" > $X/.stamp
fi
res=(); pkgs=()
for aar in $T/aar/runtime/*.aar; do
  d=$X/$(basename "$aar" .aar)
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
tmp=$(mktemp -d $T/r.XXXX)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$tmp" \
  --custom-package com.lanvelor --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
rm -rf "$GEN"; mkdir -p "$(dirname "$GEN")"; mv "$tmp" "$GEN"
