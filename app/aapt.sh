#!/usr/bin/env bash
# Runs aapt over the app's manifest and resources and those of the unpacked support AARs. Writes
# R for the app and each library package and BuildConfig (generated-sources/aapt), the resource
# package (resources.ap_) and the file through which Robolectric finds both.
set -euo pipefail
src=$1 aars=$2 target=$3
gen="$target/generated-sources/aapt"
rm -rf "$gen" && mkdir -p "$gen/com/cydanex/modonoche" "$target/generated-test-resources/com/android/tools"

res_args=(-S "$src/res")
packages=()
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$src/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$gen/com/cydanex/modonoche/BuildConfig.java" <<JAVA
package com.cydanex.modonoche;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cydanex.modonoche";
    public static final String VERSION_NAME = "$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$src/AndroidManifest.xml")";
    public static final boolean USE_TEST_ADS = false;
    public static final String TESTING_FEATURES = "";
}
JAVA

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$src/AndroidManifest.xml
android_custom_package=com.cydanex.modonoche
PROPS
