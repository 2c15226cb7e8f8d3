#!/usr/bin/env bash
# Plain Maven has no Android plugin here: this unpacks the aar libraries (classes into
# target/classes, test-only ones into target/test-classes) and runs Debian's aapt over the app's
# and the libraries' resources, giving R sources and target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1
framework=$2
aars=$target/aar
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

main=$(tr ':' '\n' < "$target/aars-main.txt")
all=$(tr ':' '\n' < "$target/aars-all.txt")
res_args=()
packages=()
n=0
for aar in $all; do
    n=$((n + 1))
    dir=$aars/$n
    unzip -q -o "$aar" -d "$dir"
    out=$target/test-classes
    if grep -qxF "$aar" <<< "$main"; then
        out=$target/classes
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd ':' -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
