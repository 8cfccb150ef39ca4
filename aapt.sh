#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks each AAR that Maven copied, then makes R.java
# for the app and for every AAR package, with shared ids, and the resource APK that Robolectric
# reads, and puts each AAR's classes where javac and the tests find them.
# Arguments: the folder of copied AARs and the build folder.
set -euo pipefail
aars=$1 target=$2
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes"
res=() pkgs=()
for aar in $(find "$aars" -name '*.aar' | sort); do
    dir=${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/app.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
