#!/bin/sh
# Build glue, run by Maven in generate-sources: unpacks the AARs that dependency:copy-dependencies
# left in target/aar and puts their classes on the class path, then links the app's,
# Capacitor's ($1) and the AARs' resources with Debian's aapt into the resource apk and the
# library R classes, and tells Robolectric where both are.
set -e
t=$PWD/target
res="-S src/main/res -S $1/res"
pakketten=com.getcapacitor.android
for f in "$t"/aar/*.aar; do
    a=${f%.aar}
    unzip -qo "$f" -d "$a"
    # Robolectric brings test-only AARs.
    case $a in *monitor*|*espresso*) uit=$t/test-classes ;; *) uit=$t/classes ;; esac
    for j in "$a"/classes.jar "$a"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$uit"; done
    if [ -d "$a/res" ]; then
        # aapt 1 does not read aapt2's <id name="x"/> shorthand.
        grep -rl '<id name=' "$a/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res="$res -S $a/res"
        pakketten=$pakketten:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml")
    fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res -A "$1/assets" \
    -J "$t/generated-sources/r" --custom-package com.getcapacitor.android \
    --extra-packages "$pakketten" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=nl.melvadex.app
END
