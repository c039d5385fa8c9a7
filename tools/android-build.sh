#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path,
# makes R and the resources apk with aapt, and compiles the AIDL interfaces.
set -euo pipefail
framework_res="$1"
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/generated-sources/aidl"

res_args=()
packages=()
while IFS= read -r aar; do
    rel="${aar#$target/aars/}"
    dir="$target/aar/${rel%.aar}"
    # androidx.test and its companions are Robolectric's own: test class path only
    case "$rel" in androidx/*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
    if [ ! -e "$dir/.unpacked" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        touch "$dir/.unpacked"
    fi
    case "$rel" in androidx/*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
done < <(find "$target/aars" -name '*.aar' | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_args[@]}" \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

if [ -d src/main/aidl ]; then
    find src/main/aidl -name '*.aidl' -print0 | xargs -0 -r -n1 aidl -Isrc/main/aidl -o"$target/generated-sources/aidl"
fi
