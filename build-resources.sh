#!/bin/bash
# Unpacks the AAR dependencies that Maven copied to target/aar (classes into target/classes),
# then runs Debian's aapt once over the app's and the AARs' resources: R classes into
# target/classes, compiled resources into target/replica.apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes target/r
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 knows neither <id name=…> in values files nor API 31's android:lStar
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/replica.apk
javac -nowarn -d target/classes $(find target/r -name R.java)
