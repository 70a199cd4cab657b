#!/bin/bash
# Links the app's resources with the libraries' (unpacked by android-libs/unpack.sh) using
# Debian's aapt against framework-res.apk: R classes for the app and every library package in
# target/generated-sources/r, and target/resources.ap_ with the config that Robolectric loads.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
libs=$root/android-libs/target/unpacked
out=$app/target
gen=$out/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen" "$out/assets" "$out/test-classes/com/android/tools"

# Resource directories, dependents before their dependencies. The old support libraries'
# res/ stays out (their attrs clash with androidx.core's); they only get R classes.
order="com.google.android.material.material androidx.navigation.navigation-ui
androidx.navigation.navigation-fragment androidx.navigation.navigation-runtime
androidx.navigation.navigation-common com.karumi.dexter com.sothree.slidinguppanel.library
com.github.bumptech.glide.glide androidx.appcompat.appcompat androidx.appcompat.appcompat-resources
androidx.constraintlayout.constraintlayout androidx.cardview.cardview androidx.viewpager2.viewpager2
androidx.recyclerview.recyclerview androidx.coordinatorlayout.coordinatorlayout
androidx.drawerlayout.drawerlayout androidx.transition.transition androidx.fragment.fragment
androidx.lifecycle.lifecycle-viewmodel androidx.lifecycle.lifecycle-runtime
androidx.savedstate.savedstate androidx.core.core"
res=(-S "$root/src/main/res")
for name in $order; do
    for dir in "$libs/$name"-[0-9]*; do
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
    done
done
packages=()
for dir in "$libs"/*; do
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --min-sdk-version 21 --target-sdk-version 34 \
    "${res[@]}" -A "$out/assets" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=pl.renbelio.lublinlrot
PROPS
