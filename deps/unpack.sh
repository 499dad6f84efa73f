#!/usr/bin/env bash
# Unpacks each copied AAR into target/aars/<name>/ and every classes.jar (and plain jar) into
# target/classes, so that this module's jar carries the support library's classes.
set -euo pipefail
target=$1
mkdir -p "$target/aars" "$target/classes"
for file in "$target"/packed/*; do
    name=$(basename "$file")
    case "$name" in
        *.aar)
            dir="$target/aars/${name%.aar}"
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -qo "$file" -d "$dir"
            [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
            ;;
        *.jar)
            unzip -qo "$file" -d "$target/classes" -x 'META-INF/*'
            ;;
    esac
done
