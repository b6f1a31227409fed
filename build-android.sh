#!/usr/bin/env bash
# Makes what the Android Gradle plugin would: unpacks the AARs that Maven copied to target/aar
# (classes into target/classes, res for aapt), then has Debian's aapt build R.java and the resource
# apk that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/unpacked $T/assets $T/generated-sources/r
mkdir -p $T/unpacked $T/classes $T/assets $T/generated-sources/r
res=(-S $CAP/res) pkgs=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  d=$T/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] || continue
  # aapt v1 knows neither <id name=""/> in values nor attrs newer than framework-res (API 29).
  find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/android:lStar/d' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
# framework-res (API 29) has no foregroundServiceType "health": aapt gets the manifest without it.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
cp -r $CAP/assets/. $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml $( [ -d src/main/res ] && echo -S src/main/res ) \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$pkgs" -F $T/app.apk
