#!/usr/bin/env bash
# Run by Maven in generate-sources: puts every AAR's classes on the class path, makes R for the app
# and every library package with one aapt call, and writes the resource package and the config that
# Robolectric reads.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
rm -rf "$target/aar"
res_args=()
asset_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # Robolectric's own AAR belongs to the tests alone.
    case "$name" in androidx.test.*) classes="$target/test-classes";; *) classes="$target/classes";; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$classes" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]
        fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
    -I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$target/resources.ap_
android_custom_package=com.fensatra.appstore
PROPS
