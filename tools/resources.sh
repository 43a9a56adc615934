#!/usr/bin/env bash
# Bouwt wat de Android-build anders doet: pakt de classes.jar van elke AAR uit waar javac en
# surefire kijken, compileert de resources van app en AAR's met Debian's aapt tot één
# resources.apk (met de assets), maakt R voor de bibliotheekpakketten en schrijft de
# configuratie waarmee Robolectric manifest en resources vindt.
set -euo pipefail
T=$1
APP=$(cd "$(dirname "$0")/.." && pwd)/src/main
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    # Debian's aapt kent <id name=…/> niet, en android:lStar bestaat niet in framework-res (API 29).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} + 2>/dev/null || true
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M "$APP/AndroidManifest.xml" -S "$APP/res" "${res[@]}" \
  -A "$APP/assets" -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$APP/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=app.syralix
P
