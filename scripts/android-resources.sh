#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and runs Debian's aapt, which writes R.java
# for the app and each library package and the resources apk that Robolectric loads.
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has written
# target/aar-compile.txt and target/aar-test.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars="$target/aars"
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" src/main/assets

res_args=()
packages=()
unpack() { # $1: aar path, $2: classes folder
    local name dir
    name=$(basename "$1" .aar)
    dir="$aars/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}

IFS=: read -r -a compile_aars < "$target/aar-compile.txt" || true
for aar in "${compile_aars[@]}"; do
    [ -n "$aar" ] || continue
    unpack "$aar" "$target/classes"
    dir="$aars/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

IFS=: read -r -a test_aars < "$target/aar-test.txt" || true
for aar in "${test_aars[@]}"; do
    [ -n "$aar" ] || continue
    case " ${compile_aars[*]} " in *" $aar "*) continue ;; esac
    unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$target/generated-sources/templates/res" "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -m -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.garnolio.icommunityqrcode
PROPS
