#!/bin/bash
# Unpacks the AARs' classes into target/classes and builds R for the app's packages with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes -x 'META-INF/*' 2>/dev/null || true
done
# Test-only AARs (androidx.test, which Robolectric needs) go to the test classes.
for a in target/test-aar/*.aar; do
  [ -f $a ] || continue
  unzip -p $a classes.jar > target/test-aar.jar && unzip -qo target/test-aar.jar -d target/test-classes -x 'META-INF/*' 2>/dev/null || true
done
S=''; P=''
for d in target/aar/*/; do
  [ -d $d/res ] || continue
  S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
# The R packages that the code imports, besides the manifest's own.
for p in $(grep -rhoE '^import [a-z.]+\.R;' src/main/java | sed 's/import \(.*\)\.R;/\1/' | sort -u); do P="$P:$p"; done
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  $([ -d src/main/assets ] && echo -A src/main/assets) --auto-add-overlay --extra-packages ${P#:} \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
