#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts the AARs' classes on the class paths, compiles
# manifest and resources with Debian's aapt into target/resources.ap_, makes the R classes of the
# libraries, checks that the app's ids equal src/main/java/.../R.java and tells Robolectric where it all is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar/res" "$t/gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar/res" "$t/gen"
packages=() resdirs=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  if [[ -f $t/aar/main/$name.aar ]]; then out=$t/classes; else out=$t/test-classes; fi
  unzip -p "$aar" classes.jar >"$t/aar/classes.jar"
  unzip -qo "$t/aar/classes.jar" -d "$out"
  [[ $out == "$t/classes" ]] || continue
  packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' -d "$t/aar/res/$name"
    resdirs+=(-S "$t/aar/res/$name/res")
  fi
done
# Debian's aapt (API 29) knows neither the short <id name=".."/> nor android:lStar.
find "$t/aar/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
ids() { awk '/class [a-z_]+ /{ c = $0; sub(/.*class /, "", c); sub(/ .*/, "", c) }
  /int [A-Za-z_0-9]+ ?= ?0x/{ gsub(/[ ;]/, ""); sub(/.*int/, ""); print c "." $0 }' "$1" | sort; }
app=$t/gen/com/example/deviceinfo/R.java
missing=$(comm -23 <(ids src/main/java/com/example/deviceinfo/R.java) <(ids "$app"))
if [[ -n $missing ]]; then echo "resource ids differ from R.java: $missing" >&2; exit 1; fi
rm "$app"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.deviceinfo\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" >"$t/test-classes/com/android/tools/test_config.properties"
