#!/usr/bin/env bash
# The build steps Maven cannot do (run by exec-maven-plugin in generate-sources; $1 is the
# android-all jar, $2 the build directory):
#  1. unpack each AAR that maven-dependency-plugin copied to target/aars: its classes go to
#     target/classes (javac, Surefire) and to target/aar-classes without Kotlin module files (kotlinc);
#  2. copy the android-all jar to target/android.jar without its Kotlin classes (kotlinc 1.6
#     cannot read them);
#  3. run aapt over src/main/res and every AAR's res: R classes for the app, com.app.radio and each
#     library go to target/generated-sources/r, the compiled resources to target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T="${2:-target}"
rm -rf "$T/aar" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-classes" "$T/classes" "$T/generated-sources/r"

res=()
packages="com.app.radio:com.google.android.exoplayer2"
for aar in "$T"/aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$T/classes"
    unzip -qo "$jar" -d "$T/aar-classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects a format on android: attrs inside declare-styleable.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done

find "$T/aar-classes" -name '*.kotlin_module' -delete
cp "$1" "$T/android.jar"
zip -qd "$T/android.jar" 'kotlin/*' 'META-INF/*.kotlin_module' >/dev/null || true

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$packages"
