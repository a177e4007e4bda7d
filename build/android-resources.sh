#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes in target/classes, packs
# the app's and the libraries' res/ with Debian's aapt into target/app.ap_ and writes the library
# R classes (the app's own R.java is kept by hand) plus Robolectric's test_config.properties.
set -euo pipefail
framework=$1
target=$PWD/target
gen=$target/generated-sources/aapt
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$gen" "$target/test-classes/com/android/tools"
resources=(-S src/main/res)
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt 1 reads neither the <id/> shorthand nor android:lStar (framework-res is API 29).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
      's#<id name="([^"]+)"\s*/>#<item name="$1" type="id"/>#g; s#<attr name="android:lStar"\s*/>##g' {} +
    resources+=(-S "$dir/res")
  fi
done
packages=androidx.activity:androidx.camera.view:androidx.core:androidx.core.viewtree:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -I "$framework" -J "$gen" -F "$target/app.ap_" --extra-packages "$packages"
rm "$gen/wiki/rouge/phonemarkethelper/R.java"
# androidx.core reads the lStar entry of ColorStateListItem that was dropped above.
perl -pi -e 's#^(\s*public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)#$1 public static final int ColorStateListItem_android_lStar = $2;#' \
  "$gen/androidx/core/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=wiki.rouge.phonemarkethelper
PROPS
