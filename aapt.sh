#!/bin/bash
# Unpacks the aars that Maven copied to target/aar and makes R for the app and each library with Debian's aapt.
set -e
cd target
res=
packages=
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf $dir
    unzip -qo $aar -d $dir
    case $aar in
        *monitor*|*espresso*) unzip -qo $dir/classes.jar -d test-classes; continue ;;
    esac
    unzip -qo $dir/classes.jar -d classes
    [ -d $dir/res ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    --extra-packages ${packages#:} -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
