# Called by exec-maven-plugin in generate-sources, after dependency:copy-dependencies has put
# the AARs in target/aar/<scope>/. Maven puts no AAR on a class path, so each AAR's classes.jar
# (and libs/*.jar) is unpacked into target/classes (test scope: target/test-classes). Then aapt
# builds R.java and the resource apk, and test_config.properties points Robolectric at them.
set -e
cd "$(dirname "$0")/target"
res=""
for a in aar/*/*.aar; do
  d=${a%.aar}
  out=classes
  case $a in aar/test/*) out=test-classes ;; esac
  rm -rf "$d"; mkdir -p "$d" "$out"
  (cd "$d" && jar xf "../$(basename "$a")")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$out" && jar xf "../$j"); fi
  done
  if [ "$out" = classes ] && [ -d "$d/res" ]; then res="$res -S $d/res"; fi
done
rm -rf classes/META-INF test-classes/META-INF
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/compile/*/AndroidManifest.xml | sort -u | paste -sd: -)
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.zalledex.lc --extra-packages "$pkgs" \
  -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
android_resource_apk=$(pwd)/resources.ap_
EOT
