#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, merges their classes into one jar for the class path, makes R.java for the app
# and for each library that has resources (Debian's aapt), the resource package Robolectric loads,
# and the test_config.properties that points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
merged=$aars/ext/aar-classes.jar
if [ ! -f "$merged" ]; then
    for aar in "$aars"/*.aar; do
        rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
    done
    rm -rf "$aars/classes" && mkdir -p "$aars/classes" "$aars/ext"
    for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$aars/classes"; fi
    done
    rm -rf "$aars/classes/META-INF"
    jar cf "$merged" -C "$aars/classes" .
fi
res=(-S src/main/res)
packages=com.bm.sc.maxipay:com.wang.avi
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
done
# the app's assets over those of its libraries (fonts of the date picker), as Android's build merges them
rm -rf "$target/assets" && mkdir -p "$target/assets"
for dir in "$aars"/*/assets src/main/assets; do
    if [ -d "$dir" ]; then cp -r "$dir"/. "$target/assets"/; fi
done
assets=(-A "$target/assets")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${res[@]}" "${assets[@]}" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" > "$target/aapt.log" 2>&1 \
    || { grep -v '^nothing matches overlay file' "$target/aapt.log"; exit 1; }
config=$target/test-classes/com/android/tools
mkdir -p "$config"
base=$(pwd)
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/$target/assets
android_resource_apk=$base/$target/resources.ap_
android_custom_package=com.bm.sc.bebasbayar
PROPS
