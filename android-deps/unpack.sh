#!/usr/bin/env bash
# Unzips the AARs that Maven copied: their classes go into this module's jar, their res/ to aapt,
# which links them with the app's resources into the R classes and the resources APK Robolectric reads.
set -euo pipefail
target=$1
main=$2
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/unpacked
gen=$target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes/com/android/tools"
res_args=(-S "$main/res")
pkgs=(com.prireto.sc3)
for aar in "$target"/aars/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets_args=()
[ -d "$main/assets" ] && assets_args=(-A "$main/assets")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res_args[@]}" "${assets_args[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.apk" --extra-packages "$extra"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$(cd "$main" && pwd)/AndroidManifest.xml
android_custom_package=com.cellcrypt.nextgen
PROPS
