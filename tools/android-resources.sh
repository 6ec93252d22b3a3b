#!/usr/bin/env bash
# Build step, run by pom.xml in generate-sources: puts the classes of the AndroidX and Cordova AARs
# (copied to target/aars in initialize) on the class path, links the app's, Capacitor's and the
# AARs' resources with Debian's aapt (which also writes the libraries' R classes), and tells
# Robolectric where the linked resources are.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/android $t/generated-sources/r
mkdir -p $t/aar $t/android/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $t/classes; fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither aapt2's <id name="x"/> nor API 31's android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
    res+=(-S "$d/res")
  fi
done
cp -r $cap/assets/. src/main/assets/. $t/android/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/android/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/android/resources.ap_ --extra-packages "$packages"
# The app's own R is src/main/java/app/calvorio/mobile/R.java, whose numbers res/values/public.xml pins.
rm $t/generated-sources/r/app/calvorio/mobile/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$t/android/assets
android_resource_apk=$PWD/$t/android/resources.ap_
android_custom_package=app.calvorio.mobile
END
