#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their classes on
# the class paths, makes R with Debian's aapt v1 and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-unpacked $T/aar-classes $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
jetify() {  # $1 = MaterialEditText's classes.jar: its old support-library superclasses become AndroidX ones
  local asm=$T/tools/asm-9.7.jar:$T/tools/asm-tree-9.7.jar:$T/tools/asm-commons-9.7.jar
  java -cp "$asm" build-tools/Jetify.java "$1"
}
unpack() {  # $1 = aar, $2 = where its classes go
  local name dir
  name=$(basename "$1" .aar); dir=$T/aar-unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$1")
    if [ -d "$dir/res" ]; then
      # aapt v1 (Android 10) does not read some newer resource forms: rewrite them
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
         s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g;
         s#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr $1#g;
         s#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" format="fraction" name="$1">$2</item>#g' {} +
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    fi
    case "$name" in library-2.1.4) jetify "$dir/classes.jar" ;; esac
    touch "$dir/.done"
  fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j" && rm -rf META-INF/MANIFEST.MF)
  done
  return 0
}
RES_ARGS=(); PKGS=()
for aar in $T/aars/main/*.aar; do
  unpack "$aar" $T/aar-classes
  dir=$T/aar-unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # the old support library (under MaterialEditText) repeats AndroidX's attributes: its R comes from theirs
    case "$aar" in */appcompat-v7-*|*/support-compat-*) ;; *) RES_ARGS+=(-S "$dir/res") ;; esac
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done
cp -r $T/aar-classes/. $T/classes/
(cd $T/aar-classes && jar cf ../aar-classes.jar .)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${RES_ARGS[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.server.auditor.ssh.client
PROPS
