#!/usr/bin/env bash
# Unpacks the support library AARs, links the app's and their resources with aapt and writes R.
# Run by Maven in generate-sources (app.xml), from the project's root.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=(com.syvolin.library360)
for dir in aar test-aar; do
  [ -d $t/$dir ] || continue
  out=$t/classes; [ $dir = test-aar ] && out=$t/test-classes
  for a in $t/$dir/*.aar; do
    d=${a%.aar}
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*' || [ $? = 11 ]; fi
    if [ $dir = aar ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
