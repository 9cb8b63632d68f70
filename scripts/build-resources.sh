#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, builds the
# database asset from its SQL, runs Debian's aapt over the app's and the AARs' resources (R classes
# and the resources file Robolectric loads) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/assets/db $T/generated-sources/r

unpack() { # aar file, folder for its classes
    local name dir
    name=$(basename "$1" .aar); dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

res_dirs=(); packages=()
for aar in $T/aars/main/*.aar; do
    unpack "$aar" $T/classes
    name=$(basename "$aar" .aar)
    case "$name" in com.android.support.*|android.arch.*) continue ;; esac
    dir=$T/aar/$name
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        case "$name" in
            com.google.android.material.*) res_dirs=("-S" "$dir/res" "${res_dirs[@]}") ;;
            *) res_dirs+=("-S" "$dir/res") ;;
        esac
    fi
done
for aar in $T/aars/test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" $T/test-classes
done

cp -r src/main/assets/. $T/assets/
rm -f $T/assets/db/records.sqlite
sqlite3 $T/assets/db/records.sqlite < src/main/db/records.sql

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.dorlenix.birdsinfo$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A $T/assets -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$extra"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_assets=$(cd $T && pwd)/assets
android_custom_package=com.dorlenix.birdsinfo
PROPS
