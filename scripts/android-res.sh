#!/usr/bin/env bash
# Links the Android resources with Debian's aapt2 (run by Maven in generate-sources).
# Each AAR's classes go into target/classes, its resources are compiled, the app's
# resources are linked last with the given R.java's ids kept (--stable-ids).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/res-zip" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/res-zip" "$T/classes" "$T/generated-sources/aapt"
links=() pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/res-zip/$name.zip"
    links+=(-R "$T/res-zip/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$T/res-zip/app.zip"
# The manifest names the package through ${applicationId}, as a Gradle build would fill it in.
sed 's/${applicationId}/com.rk.rkenterprises/g' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
# Stable ids: one line per field of the given R.java; styles take dots for underscores.
awk '/public static final class/ {type=$5}
     /public static int/ {n=$4; id=$6; sub(/;/,"",id); if (type=="style") gsub(/_/,".",n);
       print "com.rk.rkenterprises:" type "/" n " = " id}' \
  src/main/java/com/rk/rkenterprises/R.java > "$T/ids.txt"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -I "$FW" --manifest "$T/AndroidManifest.xml" --auto-add-overlay \
  "${links[@]}" -R "$T/res-zip/app.zip" --stable-ids "$T/ids.txt" \
  --java "$T/generated-sources/aapt" --extra-packages "$extra" -o "$T/rkenterprises.ap_"
rm -f "$T/generated-sources/aapt/com/rk/rkenterprises/R.java"
