#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1: their classes into $2, their res/ beside the app's to
# aapt, which writes R for the app and for each AAR with resources into $3 and the linked
# resources into the apk $4.
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4
res=() pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # aapt 1 takes no <id name="…"/> tags.
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$apk" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
