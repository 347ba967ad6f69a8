#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources), with Debian's aapt 1:
# puts the libraries' classes on the class path, links the app's res with Capacitor's and the AARs'
# into target/app.ap_, writes every library's R class, tells Robolectric where the apk and manifest
# are, and makes the certificate of the servers' stand-in (stubs/SocietyServers.java).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aars" "$t/lstar" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/lstar/res/values" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
for lib in "$t"/libs/*; do
  name=$(basename "$lib")
  if [[ $name == *.aar ]]; then
    dir=$t/aars/${name%.aar}
    unzip -qo "$lib" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
    # aapt 1 reads aapt 2's <id name="x"/> only as <item type="id" name="x"/>.
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    fi
  else
    unzip -qo "$lib" -d "$t/classes"
  fi
done

# androidx.core uses android:attr/lStar (API 31), which API 29's framework-res.apk lacks: a tiny
# package "android" declares it under its id in android-all 35.
cat > "$t/lstar/res/values/lstar.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
# With it beside framework-res.apk, aapt warns of the attr table's size on every lookup.
quiet() { "$@" 2> >(grep -v 'ResourceType W' >&2); }
quiet aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$framework" -F "$t/lstar.apk"

res=(-S src/main/res -S "$cap/res")
for dir in "$t"/aars/*/res; do res+=(-S "$dir"); done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t"/aars/*/AndroidManifest.xml | sort -u | paste -sd: -)
# aapt's own R for the app goes to com.milanix.phone.aapt: the app keeps its R.java, whose ids
# src/main/res/values/public.xml pins.
quiet aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" -I "$t/lstar.apk" "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -J "$t/generated-sources/r" -F "$t/app.ap_" \
  --custom-package com.milanix.phone.aapt --extra-packages "$packages:com.getcapacitor.android"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"

rm -f "$t/stand-in.p12"
keytool -genkeypair -keystore "$t/stand-in.p12" -storetype PKCS12 -storepass stand-in -alias stand-in \
  -keyalg RSA -dname CN=gatehouse.example -ext SAN=dns:gatehouse.example,dns:portal.example -validity 30 2>/dev/null
