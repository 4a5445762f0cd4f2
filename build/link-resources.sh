#!/usr/bin/env bash
# Build step (run by Maven in process-resources): puts each AAR's classes on the class path and
# links the app's resources with every AAR's through Debian's aapt, giving the libraries' R classes
# and target/resources.ap_, the resource apk that Robolectric loads. The app's own R is R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  [ -d "$d/res" ] || continue
  # aapt v1 knows neither the <id name="x"/> shorthand nor android:lStar, newer than its framework.
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g; s# android:lStar="[^"]*"##g; s#<attr name="android:lStar" */>##g' {} +
  res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J $t/r -F $t/resources.ap_
rm -rf $t/r/com/example/absensiputraindonesia
javac --release 17 -nowarn -d $t/classes $(find $t/r -name R.java)
