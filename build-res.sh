#!/usr/bin/env bash
# Called by the pom in generate-sources: unpacks each AAR that copy-dependencies placed in
# target/aar-deps (their classes into target/classes, test-scope ones into target/test-classes),
# runs aapt over the app's res/ and every AAR's res/ to make R and target/resources.ap_, and writes
# the test_config.properties through which Robolectric finds the manifest and resources.
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=
pk=
for f in $t/aar-deps/*/*.aar; do
  scope=$(basename "$(dirname "$f")")
  d=$t/aar/$(basename "$f" .aar)
  out=$t/classes
  unzip -qo "$f" -d "$d"
  if [ "$scope" = test ]; then
    out=$t/test-classes
  else
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pk#:}" \
  -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
