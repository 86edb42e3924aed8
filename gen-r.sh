#!/bin/bash
# Unpacks the AARs that Maven copied to <build dir>/aars (their classes go to the class path), then lets Debian's
# aapt make R for the app and every library package from src/main/res, the AARs' res and src/main/assets.
# Usage: gen-r.sh <build dir>
set -e
cd "$(dirname "$0")"
B=$1
rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar/ids/res/values" "$B/classes" "$B/generated-sources/r"
res=()
pkgs=()
for f in "$B"/aars/*.aar; do
    d="$B/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qqo "$j" -x 'META-INF/*' -d "$B/classes" 2>/dev/null || [ $? -eq 11 ]; fi
    done
    if [ -d "$d/res" ]; then
        # aapt1 reads neither <id name=".."/> nor format= on android: attributes, both written by aapt2-era tools.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
# Library layouts refer to some ids with @id/ before any @+id/ declares them: declare them all.
{
    echo '<resources>'
    grep -rhoE '@id/[A-Za-z0-9_]+' "$B"/aar/*/res 2>/dev/null | sort -u | sed -E 's#@id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$B/aar/ids/res/values/ids.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$B/aar/ids/res" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" \
    -F "$B/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
