#!/bin/sh
# Run from target/ by the build (maven-antrun-plugin), after the AARs are copied into target/aar.
# Unzips each AAR's classes.jar into classes/ and its res/ into aar/<name>/res, then runs aapt once
# over the app's and the libraries' resources: R for the app and for each library package, and the
# packaged resources that Robolectric loads. $1 is the project directory, $2 framework-res.apk.
set -e
base=$1
libs=""
pkgs=""
for a in aar/*.aar; do
    n=$(basename "$a" .aar)
    unzip -qo -p "$a" classes.jar > aar/x.jar && unzip -qo aar/x.jar -x 'META-INF/*' -d classes
    if unzip -l "$a" 'res/*' >/dev/null 2>&1; then
        rm -rf "aar/$n" && unzip -qo "$a" 'res/*' AndroidManifest.xml -d "aar/$n"
        # aapt knows framework attributes up to Debian's framework-res (API 29): drop the newer one.
        find "aar/$n/res" -name '*.xml' -exec sed -i '/name="android:lStar"/d' {} +
        libs="$libs -S aar/$n/res"
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml" | head -1)
        pkgs="$pkgs${pkgs:+:}$p"
    fi
done
rm -f aar/x.jar
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -J generated-sources/r -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" $libs --extra-packages "$pkgs" -I "$2" -F resources.ap_
