#!/usr/bin/env bash
# Build step run by the pom: unpacks the support library AARs that Maven copied to target/aar,
# puts their classes in target/classes, has Debian's aapt make R and the resource APK from
# src/main/res and each AAR's res/, and tells Robolectric where the manifest and APK are.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=$1
res=()
packages=""
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"):
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages%:}" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=dratera.deletedwatsappchatrecover
END
