#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the AARs' classes on the class paths, compiles the
# app's and the libraries' resources with Debian's aapt (R classes for the library packages), points
# Robolectric at the result, and makes the portal stand-in's hosts file and certificate.
set -euo pipefail
target=target
rm -rf "$target/res" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/res" "$target/generated-sources/r"
sources=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  case "$aar" in */main/*) into="$target/classes" ;; *) into="$target/test-classes" ;; esac
  name=$(basename "$aar" .aar)
  work="$target/res/$name"
  mkdir -p "$work"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$work" 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$into"
  done
  if [ -n "$(find "$work/res" -type f 2>/dev/null | head -1)" ]; then
    # Debian's framework-res is API 29: drop API 31's lStar and spell ids in aapt v1's form.
    find "$work/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    sources+=(-S "$work/res")
  fi
  if [ -s "$work/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${sources[@]}" -J "$target/generated-sources/r" \
  --custom-package "${packages[0]}" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ru.evrania.sad
EOF
# The portal stand-in answers both host names on this machine, with a self-signed certificate.
echo "127.0.0.1 garden-portal.example app.example" > "$target/hosts"
if [ ! -f "$target/portal.p12" ]; then
  keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=garden-portal.example \
    -ext san=dns:garden-portal.example,dns:app.example -keystore "$target/portal.p12" -storetype PKCS12 \
    -storepass portal -keypass portal >/dev/null 2>&1
fi
