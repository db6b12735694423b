#!/usr/bin/env bash
# Unpacks each AAR copied to target/aars: its classes.jar into target/classes, its res/ into
# target/res/NAME/res (aapt 1 takes <item type="id"> where newer tools write <id>), and its
# package into target/res/packages.txt, so that the app's aapt run can make R for it too.
set -e
cd "$(dirname "$0")/target"
rm -rf res && mkdir -p classes res
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -p "$aar" classes.jar > classes.jar
    unzip -qo classes.jar -d classes
    if unzip -l "$aar" | grep -q ' res/'; then
        unzip -qo "$aar" 'res/*' -d "res/$name"
        find "res/$name" -path '*values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2 >> res/packages.txt
    fi
done
rm -rf classes.jar classes/META-INF
