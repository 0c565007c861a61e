#!/usr/bin/env bash
# The Android steps of the Maven build, run by exec-maven-plugin in generate-sources: unpacks the
# AARs that maven-dependency-plugin copied to target/aar-files, makes their resources readable for
# Debian's aapt 1, runs aapt once over the app's and the libraries' resources, and compiles the
# app's R and one small R per library package into target/classes.
# Usage: tools/android-build.sh <android-all jar>
set -euo pipefail
cd "$(dirname "$0")/.."
ANDROID_ALL=$1
APP_PACKAGE=com.kp.ello_english_study
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
R_SRC=$T/generated-sources/r

rm -rf "$T/aar" "$R_SRC" "$T/android-extra"
mkdir -p "$T/aar" "$R_SRC" "$T/classes" "$T/test-classes" "$T/android-extra/res/values"

# 1. Unpack: classes of main AARs go to target/classes, of test-only AARs to target/test-classes.
res_args=()
packages=()
for aar in "$T"/aar-files/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  classes=$T/classes
  [ -f "$T/aar-files/main/$name.aar" ] || classes=$T/test-classes
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# 2. aapt 2 syntax that aapt 1 rejects, rewritten in the unpacked copies.
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]+")}{$1$2}g;
  s{(<attr\b[^>]*name="android:[^"]+"[^>]*?)\s+format="[^"]*"}{$1}g;'
find "$T/aar" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 perl -pi -e 's{"\@id/}{"\@+id/}g'

# 3. Framework attributes newer than Debian's framework-res (API 29): a tiny second "android"
#    package that pins them to their real ids, read from android-all.
{
  echo '<resources>'
  for attr in lStar; do
    id=$(javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -n "s/.* $attr = \([0-9]*\);/\1/p")
    printf '  <attr name="%s" format="float"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$attr" "$attr" "$id"
  done
  echo '</resources>'
} > "$T/android-extra/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$T/android-extra/AndroidManifest.xml"
aapt package -f -x -M "$T/android-extra/AndroidManifest.xml" -S "$T/android-extra/res" \
  -I "$FRAMEWORK" -F "$T/android-extra/android-extra.apk" 2> >(grep -v '^ResourceType W' >&2)

# 4. One aapt call for the app and every library.
# Debian's aapt warns about the second framework package's larger attr table; those lines go.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -I "$T/android-extra/android-extra.apk" \
  -S src/main/res "${res_args[@]}" \
  -J "$R_SRC" --custom-package "$APP_PACKAGE" --output-text-symbols "$T" \
  -F "$T/resources.ap_" 2> >(grep -v '^ResourceType W' >&2)

# 5. The app's R with open nested classes, and for each library package an R whose nested
#    classes extend the app's, so library code finds every field through its own R.
app_r=$R_SRC/${APP_PACKAGE//.//}/R.java
sed -i 's/public static final class/public static class/' "$app_r"
types=$(sed -n 's/^    public static class \([a-z]*\) {$/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = "$APP_PACKAGE" ] && continue
  dir=$R_SRC/${pkg//.//}
  mkdir -p "$dir"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for type in $types; do
      echo "  public static class $type extends $APP_PACKAGE.R.$type {}"
    done
    echo "}"
  } > "$dir/R.java"
done
find "$R_SRC" -name R.java -print0 | xargs -0 javac -nowarn -d "$T/classes"

# 6. Where Robolectric finds the binary resources.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
