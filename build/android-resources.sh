#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class paths, res/ for aapt), builds R and the resources .ap_
# with Debian's aapt, and writes Robolectric's test_config.properties. Run by Maven at generate-sources.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res_args=(-S src/main/res)
packages=()
unpack() { # list-file classes-dir
  local aar name dir
  for aar in $(tr ':' ' ' < "$1"); do
    name=$(dirname "${aar#*/repository/}" | tr '/' '.')
    dir=$t/aar/$name
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
      done
      if [ -d "$dir/res" ]; then
        # aapt v1 refuses these three constructs; mend the unpacked copy.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
          -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
          -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' -e 's|<attr format="[^"]*" (name="android:)|<attr \1|g' {} +
        if [ -s "$dir/R.txt" ]; then # ids used before they are declared: declare each id the AAR's R.txt names
          mkdir -p "$dir/res/values"
          declared=$(cat "$dir"/res/values*/*.xml | grep -oE '<item [^>]*type="id"[^>]*>' | sed -E 's/.*name="([^"]*)".*/\1/' || true)
          { echo '<resources>'
            awk '$2=="id"{print $3}' "$dir/R.txt" | { grep -vxF -e "${declared:-@none@}" || true; } \
              | sed 's|.*|<item type="id" name="&"/>|'
            echo '</resources>'; } > "$dir/res/values/aar-ids.xml"
        fi
      fi
      touch "$dir/.done"
    fi
    if [ "$2" = "$t/classes" ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
}
unpack $t/aar-main.txt $t/classes
unpack $t/aar-test.txt $t/test-classes
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 21 -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework" -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.peldafen.passenger
PROPS
