#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class paths) and builds the app's resources with aapt2:
# target/resources.ap_ for Robolectric and the R classes in target/generated-sources/r.
set -euo pipefail
T=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

for kind in main test; do
  classes=$T/classes; [ $kind = test ] && classes=$T/test-classes
  mkdir -p "$classes" "$T/aarx/$kind"
  for aar in "$T"/aar/$kind/*.aar; do
    d=$T/aarx/$kind/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  done
done

R=$T/res
rm -rf "$R"; mkdir -p "$R/lib" "$R/lstar/res/values" "$T/generated-sources/r"
packages=()
for d in "$T"/aarx/main/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$R/lib/$n.zip"
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$R/app.zip"

# framework-res.apk is API 29: a tiny "android" package adds android:lStar (API 31), which androidx.core uses.
cat > "$R/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$R/lstar/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt2 compile --dir "$R/lstar/res" -o "$R/lstar.zip"
aapt2 link -x -o "$R/lstar.apk" --manifest "$R/lstar/AndroidManifest.xml" "$R/lstar.zip"

ls "$R"/lib/*.zip | tr '\n' ' ' > "$R/libs.txt"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.pelvelio.app.android.intercom' | paste -sd: -)
aapt2 link -o "$T/resources.ap_" --manifest src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" -I "$R/lstar.apk" --auto-add-overlay --stable-ids src/main/stable-ids.txt \
  --java "$T/generated-sources/r" --extra-packages "$extra" -R @"$R/libs.txt" -R "$R/app.zip"
