#!/bin/sh
# Does for the served AARs what Android's Gradle plugin would: their classes join the app's in
# the output folder, which every class path holds, and Debian's aapt compiles their resources with
# the app's manifest, writing each library's R class beside the app's.
# Usage: aars.sh AARS_DIR CLASSES_DIR R_SOURCES_DIR RESOURCES_APK MANIFEST ASSETS_DIR FRAMEWORK_RES
set -e
aars=$1 classes=$2 gen=$3 apk=$4 manifest=$5 assets=$6 framework=$7
mkdir -p "$classes" "$gen"
res= packages=
# unzip exits with 11 when an archive holds none of the names asked for.
extract() {
    unzip -qo "$@" || [ $? -eq 11 ]
}
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        extract "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir"
        # aapt predates two forms that the libraries use: <id name=".."/> and android:lStar.
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' \
                "$dir/res/values/values.xml"
        fi
        if [ -f "$dir/classes.jar" ]; then
            extract "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
        fi
    fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
rm -f "$apk"
aapt package -f -m --auto-add-overlay -M "$manifest" -A "$assets" -I "$framework" -J "$gen" -F "$apk" \
    --extra-packages "${packages#:}" $res 2>&1 | grep -v 'nothing matches overlay' || true
test -f "$apk"
