#!/usr/bin/env bash
# Makes R for the app and for each library with resources, and the resource apk that Robolectric
# loads, with Debian's aapt from src/main's manifest and res and the libraries' res.
set -e
cd "$(dirname "$0")"
libs=../android-libs/target/res
mkdir -p target/generated-sources/r
args=()
for res in "$libs"/*/res; do args+=(-S "$res"); done
aapt package -f -m --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${args[@]}" \
    -I "$1" --extra-packages "$(paste -sd: "$libs/packages.txt")" \
    -J target/generated-sources/r -F target/resources.ap_
