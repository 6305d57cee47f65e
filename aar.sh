#!/bin/bash
# Unpacks the AndroidX AARs that Maven copied into target/aar, puts their classes on the class
# path and runs aapt over the app's and the libraries' resources (R classes and resource APK).
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aarx $t/generated-sources/r
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for kind in main test; do
  dest=$t/classes; [ $kind = test ] && dest=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    x=$t/aarx/$kind/$(basename "$aar" .aar)
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $dest
    [ $kind = main ] || continue
    [ -n "$(ls -A "$x/res" 2>/dev/null)" ] && res+=(-S "$x/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [[ " ${pkgs[*]} " == *" $p "* ]] || pkgs+=("$p")
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -A src/main/assets -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $t/resources.ap_
rm -rf $t/aar  # copied afresh next build, so no stale version stays
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=gjn.jacob.textemoticons
P
