#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR to target/aar/main (compile/runtime scope) and target/aar/test (test scope).
#  1. classes.jar (+ libs/*.jar) of main AARs -> target/classes, of test AARs -> target/test-classes
#  2. aapt: app res + AAR res -> target/resources.ap_ (resources.arsc, res, manifest, assets)
#     and R.java for com.syravio and every AAR package -> target/generated-sources/r
set -euo pipefail
T=${1:?target dir}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for kind in main test; do
  [ "$kind" = main ] && dest="$T/classes" || dest="$T/test-classes"
  for a in "$T/aar/$kind"/*.aar; do
    [ -e "$a" ] || continue
    d="${a%.aar}"
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$dest"; fi
    for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
    if [ "$kind" = main ]; then
      if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
