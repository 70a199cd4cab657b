#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
# target/classes (test-only AARs into target/test-aar-classes), the rest stays in
# target/unpacked/<name> for aapt, with the resource XML that aapt v1 can't read rewritten.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf unpacked test-aar-classes
mkdir -p unpacked classes test-aar-classes
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    case "$name" in
        androidx.test*) dest=test-aar-classes ;;
        *) dest=classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
done
# Robolectric's own AARs carry .kotlin_module files that kotlinc 1.7 can't read.
rm -f test-aar-classes/META-INF/*.kotlin_module
python3 ../fix-res.py unpacked
