#!/bin/bash
# Run by Maven (generate-sources), with java.home as its argument. It unpacks the support library
# AARs that Maven copied to target/aar (their classes go to target/classes, androidx.test's to
# target/test-classes), compiles the app's resources with Debian's aapt into R classes
# (target/gen) and the resource apk that Robolectric reads, and builds the engine stand-in
# (stubs/engine) into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
rm -rf "$t/aar-x" "$t/gen" "$t/assets"
mkdir -p "$t/aar-x" "$t/gen" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools" "$t/native"
pkgs=()
res=()
for aar in "$t"/aar/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case $aar in
        */androidx.test.*) dest=$t/test-classes ;;
        *) dest=$t/classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then (cd "$dest" && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$dest" = "$t/classes" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"

cp -r src/main/assets/. "$t/assets/"
if [ -d src/test/assets ]; then cp -r src/test/assets/. "$t/assets/"; fi
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$t/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
# aapt writes its own Manifest.java for the declared permission; the hand-written one stays.
rm -f "$t/gen/com/brirario/bendostum/Manifest.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.brirario.bendostum
PROPS

gcc -shared -fPIC -O1 -I"$1/include" -I"$1/include/linux" -o "$t/native/libengine.so" stubs/engine/engine.c
