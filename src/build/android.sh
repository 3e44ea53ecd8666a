#!/bin/bash
# The Android part of the Maven build (run by maven-antrun-plugin before javac):
# unpacks the AARs that maven-dependency-plugin listed, links all resources with aapt2,
# writes the R classes and Robolectric's test_config.properties.
set -euo pipefail
OUT=$1
ROOT=$(pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MAIN_CLASSES=$ROOT/target/classes
TEST_CLASSES=$ROOT/target/test-classes
rm -rf "$OUT/aar" "$OUT/flat" "$OUT/gen"
mkdir -p "$OUT/aar" "$OUT/flat" "$OUT/gen" "$MAIN_CLASSES" "$TEST_CLASSES/com/android/tools"

LINK=()
PACKAGES=()
while read -r line; do
  aar=${line##*:}
  scope=$(echo "$line" | awk -F: '{print $(NF-1)}')
  name=$(basename "$aar" .aar)
  dir=$OUT/aar/$name
  unzip -qo "$aar" -d "$dir"
  dest=$MAIN_CLASSES
  [ "$scope" = test ] && dest=$TEST_CLASSES
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" 
  done
  [ "$scope" = test ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$OUT/flat/$name.zip"
    LINK+=(-R "$OUT/flat/$name.zip")
  fi
  PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done < <(grep -E '\.aar$' "$OUT/aars.txt")
rm -f "$MAIN_CLASSES/module-info.class" "$TEST_CLASSES/module-info.class"

aapt2 compile --dir src/main/res -o "$OUT/flat/app.zip"
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${LINK[@]}" -R "$OUT/flat/app.zip" -A src/main/assets \
  --java "$OUT/gen" --output-text-symbols "$OUT/R.txt" -o "$OUT/resources.ap_"

# The libraries' R classes: each nested class extends the app's, so all share one set of ids.
APP_R=$OUT/gen/id/weldelin/istkalbis/R.java
sed -i 's/public static final class/public static class/' "$APP_R"
TYPES=$(sed -n 's/.*public static class \([a-z_]*\) .*/\1/p' "$APP_R")
for pkg in $(printf '%s\n' "${PACKAGES[@]}" | sort -u); do
  [ "$pkg" = id.weldelin.istkalbis ] && continue
  dir=$OUT/gen/${pkg//.//}
  mkdir -p "$dir"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends AppR_$t {}"; done
    echo "}"
    for t in $TYPES; do echo "class AppR_$t extends id.weldelin.istkalbis.R.$t {}"; done
  } > "$dir/R.java"
done

cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=id.weldelin.istkalbis
PROPS
