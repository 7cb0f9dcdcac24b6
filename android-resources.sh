#!/bin/sh
# The Android part of the build, which Maven lacks: unpacks the AARs that maven-dependency-plugin
# copied (Maven puts no AAR on a class path), puts each one's classes.jar classes into the output
# folder of its class path, and lets Debian's aapt make the R classes and the resource package
# that Robolectric reads (com/android/tools/test_config.properties names it).
# Usage: android-resources.sh <the absolute target folder>
set -e
target=$1

unpack() { # <copied AARs> <unpacked AARs> <classes folder>
    mkdir -p "$2" "$3"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$2/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$3" && jar xf "$dir/classes.jar"); fi
    done
}
unpack "$target/aar-files" "$target/aar" "$target/classes"
unpack "$target/test-aar-files" "$target/test-aar" "$target/test-classes"

resources=""
packages=""
for dir in "$target"/aar/*; do
    if [ -d "$dir/res" ]; then resources="$resources -S $dir/res"; fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    packages="${packages:+$packages:}$package"
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resources \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
