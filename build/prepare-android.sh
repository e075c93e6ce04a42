#!/bin/bash
# Makes what the Android Gradle plugin would: unpacks the AARs' classes onto the class paths,
# links the app's and the AARs' resources with Debian's aapt into target/anan.ap_ with R classes,
# and builds the native stand-in library (stubs/anan_jni) into target/native.
# Usage (run by Maven in generate-sources): bash build/prepare-android.sh <java.home>
set -euo pipefail
JAVA_HOME_DIR="$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-res $T/assets $T/native $T/generated-sources/r

# Classes: main AARs into target/classes, test-only AARs into target/test-classes.
for aar in $T/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/aar-res/$name
  [ -f "$out/.done" ] && continue
  rm -rf "$out"; mkdir -p "$out"
  unzip -q -o "$aar" -d "$out"
  dest=$T/test-classes
  [ -f "$T/aars/main/$name.aar" ] && dest=$T/classes
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ -d "$out/res" ]; then
    # aapt1 against the API-29 framework rejects <id name="x"/> and android:lStar.
    find "$out/res" -path '*values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d'
    find "$out/res" -name '*.xml' -print0 | xargs -0 -r sed -i -e 's/android:lStar="[^"]*"//g'
  fi
  [ -d "$out/assets" ] && cp -r "$out/assets/." $T/assets/
  touch "$out/.done"
done

# Resources and R, for the app and every AAR package that has resources.
if [ ! -f $T/anan.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/anan.ap_ | head -1)" ]; then
  res_args=(); pkgs=()
  for aar in $T/aars/main/*.aar; do
    dir=$T/aar-res/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
  [ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
  rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
  # The API-29 framework has no android:dataExtractionRules (API 31): aapt links a copy without it.
  mkdir -p $T/aapt-manifest
  sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt-manifest/AndroidManifest.xml
  aapt package -f -m --auto-add-overlay -M $T/aapt-manifest/AndroidManifest.xml -I $FRAMEWORK \
    -J $T/generated-sources/r -F $T/anan.ap_ -A $T/assets -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  # androidx.core reads ColorStateListItem_android_lStar, whose attribute was stripped above.
  core_r=$T/generated-sources/r/androidx/core/R.java
  sed -i 's/\(public static final int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' $core_r
fi

# Native stand-in for the local model engine.
lib=$T/native/libanan_jni.so
if [ ! -f $lib ] || [ stubs/anan_jni/anan_jni.c -nt $lib ]; then
  gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
    -o $lib stubs/anan_jni/anan_jni.c
fi
