#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources (working directory = project dir), after
# maven-dependency-plugin has copied every AAR of the dependency tree to target/aars/{main,test}/.
#  1. unpacks each AAR (classes.jar, libs/*.jar, R.txt, AndroidManifest.xml, res/, ...)
#  2. extracts the AAR classes into target/aar-classes/{main,test} and from there into
#     target/classes (main) / target/test-classes (test-only AARs), where kotlinc, javac and
#     surefire already look
#  3. runs Debian's aapt once over src/main/res + the res/ of every AAR that has resources:
#       target/generated-sources/aapt/**/R.java (com.example.ad_lib.R + one R per AAR package)
#       target/aapt/resources.ap_               (resource apk loaded by Robolectric, BINARY mode)
set -euo pipefail
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-prepare.sh: needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
T=target
# Robolectric (BINARY mode) takes the package, components and meta-data from the apk's compiled
# manifest, so the apk is made from the library's manifest, which holds what an app's merged one would.
MANIFEST=src/main/AndroidManifest.xml
rm -rf "$T/aar-unpacked" "$T/aar-classes" "$T/aapt" "$T/generated-sources/aapt"
mkdir -p "$T/aapt/res" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"

res_args=(-S src/main/res)
extra=()
for scope in main test; do
  mkdir -p "$T/aar-classes/$scope"
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d="$T/aar-unpacked/$scope/$name"
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$T/aar-classes/$scope"; fi  # keep META-INF/*.kotlin_module: kotlinc needs it
    done
    if [ -s "$d/R.txt" ]; then                       # AAR with resources: merge them, generate its R
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
      cp -r "$d/res" "$T/aapt/res/$name"
      # Make AAR resources digestible for Debian's aapt 1 (AARs are made for aapt2):
      #  - framework-res.apk is API 29: android:lStar (API 31) is unknown -> drop it
      #  - aapt 1 does not know the <id name="x"/> shorthand -> <item type="id" name="x"/>
      find "$T/aapt/res/$name" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i \
          -e '/<attr name="android:lStar"\/>/d' -e '/<item name="android:lStar">/d' \
          -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
      { grep -rl 'android:lStar=' "$T/aapt/res/$name" || true; } | xargs -r sed -i 's/ android:lStar="[^"]*"//g'
      res_args+=(-S "$T/aapt/res/$name")
      extra+=("$pkg")
    fi
  done
done
cp -r "$T/aar-classes/main/." "$T/classes/"
cp -r "$T/aar-classes/test/." "$T/test-classes/"

extra_args=()
if [ ${#extra[@]} -gt 0 ]; then extra_args=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" "${extra_args[@]}" \
  -J "$T/generated-sources/aapt" -F "$T/aapt/resources.ap_"
