#!/usr/bin/env bash
# Does the Android build's part that Maven can't: puts each AAR's classes on the class path
# (target/classes for compile scope, target/test-classes for test scope), then has Debian's aapt
# make R for the app and for every library that reads its own, and the resource table that
# Robolectric loads (found through com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/x/$name"
    out="$t/test-classes"
    [ -e "$t/aar/main/$name.aar" ] && out="$t/classes"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$fw" -J "$t/generated-sources/r" -F "$t/res.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/res.apk
android_custom_package=lol.thedihmaster.sonava
PROPS
