#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of the androidx AARs on the
# class path, links the app's and the AARs' resources with aapt and writes the R classes of the
# AAR packages, the resource APK and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-x $T/res-work $T/generated-sources/r
res_args=()
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    dest=$T/classes
    case $name in androidx.test.*) dest=$T/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" || true
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      cp -r "$dir/res" "$T/res-work/$name"
      # aapt v1 reads neither <id name=".."/> in values nor android:lStar (API 31)
      find "$T/res-work/$name" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    fi
  fi
  case $name in androidx.test.*) continue ;; esac
  if [ -d "$T/res-work/$name" ]; then
    res_args+=(-S "$T/res-work/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -f $T/resources.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" \
  "${assets[@]}" -F $T/resources.ap_ 2>&1 | grep -v 'warning' || true
# The app's own R.java is the given one.
rm -f $T/generated-sources/r/com/dortanex/android/R.java
test -f $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dortanex.android
PROPS
