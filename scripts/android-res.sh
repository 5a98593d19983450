#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) in generate-sources, after maven-dependency-plugin copied the AARs
# to target/aars/{main,test}. Unpacks each AAR; puts its classes.jar and libs/*.jar classes into
# target/classes (main) or target/test-classes (test); fixes AAR res for aapt v1; runs aapt once
# (R.java into target/generated-sources/r, resources and assets into target/resources.ap_); writes
# Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
B=$PWD
T=$B/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"

unpack_classes() { # aar-dir dest
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  return 0
}

res_args=() pkgs=()
# Packages whose R class is hand-written under src/main/java.
own_r=$(cd src/main/java && find . -name R.java | sed 's|^\./||; s|/R\.java$||; s|/|.|g')
for kind in main test; do
  for f in "$T/aars/$kind"/*.aar; do
    [ -f "$f" ] || continue
    d=$T/aar/$kind/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    if [ $kind = test ]; then unpack_classes "$d" "$T/test-classes"; continue; fi
    unpack_classes "$d" "$T/classes"
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
    if [ -d "$d/res" ]; then
      # aapt v1 fix-ups: <id name=".."/> and attrs that redefine android: attrs or repeat in a styleable
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
      for x in "$d"/res/values*/*.xml; do
        awk '/<declare-styleable/ { s = 1; delete seen }
             /<\/declare-styleable>/ { s = 0 }
             s && /^[[:space:]]*<attr [^>]*name="[^"]+"[^>]*\/>[[:space:]]*$/ {
               n = $0; sub(/.* name="/, "", n); sub(/".*/, "", n)
               if (n in seen) next; seen[n] = 1 }
             { print }' "$x" > "$x.tmp" && mv "$x.tmp" "$x"
      done
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      grep -qxF "$p" <<<"$own_r" || pkgs+=("$p")
    fi
  done
done
rm -f "$T"/classes/META-INF/MANIFEST.MF "$T"/classes/module-info.class "$T"/test-classes/META-INF/MANIFEST.MF
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$T/assets" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.selrivia.android_tv
PROPS
