#!/bin/bash
# Run by `mvn generate-sources`, after maven-dependency-plugin copied the AARs to target/aar (main)
# and target/aar-test (test scope).
# Puts AAR classes on the class path, compiles app + AAR resources with aapt (v1) into
# target/resources.ap_ and R.java for every package, and points Robolectric at them.
set -euo pipefail; shopt -s nullglob
T=$PWD/target X=$PWD/target/aar-x R=$PWD/target/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk S=() P=()
rm -rf "$X" "$R"; mkdir -p "$X" "$R" "$T/classes" "$T/test-classes/com/android/tools"

for f in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  d=$X/$(basename "$f" .aar) c=$T/classes; [[ $f == */aar-test/* ]] && c=$T/test-classes
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$c"; done
  [ -s "$d/R.txt" ] && P+=("$(grep -om1 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$d/res" ] && S+=(-S "$d/res")
done
# drop API 30+ variants (they use framework resources newer than framework-res API 29)
rm -rf "$X"/*/res/*-v3[0-9]
# aapt2-only syntax that aapt v1 rejects: <macro>, <id name=../>, format= on android: attrs in
# a declare-styleable, N% dimens, android:lStar (API 31), "@id/x" used before its "@+id/x"
find "$X" -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -0777 -i -pe '
  BEGIN { for (glob("'"$X"'/*/res/values*/*.xml")) { open F, $_; $c = <F>; $m{$1} = $2 while $c =~ m#<macro name="([^"]+)">([^<]*)</macro>#g } }
  s#\@macro/(\w+)#$m{$1}#g;
  if ($ARGV =~ m#/res/values#) {
    s#<macro name="[^"]*">[^<]*</macro>##g; s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
    s#<attr format="[^"]*" name="android:#<attr name="android:#g;
    s#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g;
    s#<attr name="android:lStar"/>##g;
  } else { s#"\@id/#"\@+id/#g }'

A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  -I $FW -J "$R" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  2>&1 | { grep -vE 'ResourceType W|Package not found' || true; }
# core's colour-state-list inflater reads android:lStar (API 31, dropped above): give it the index of core's own lStar
perl -0777 -i -pe 's#(int ColorStateListItem_lStar\s*=\s*(\d+);)#$1 public static final int ColorStateListItem_android_lStar = $2;#' "$R/androidx/core/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" audiomixer.cutvideo.videotomp3.add_music \
  > "$T/test-classes/com/android/tools/test_config.properties"
