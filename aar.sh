#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes
# into target/classes, and runs Debian's aapt: R.java + resource APK (for Robolectric).
set -e
T=target; FW=/usr/share/android-framework-res/framework-res.apk
RES="-S src/main/res"; PKGS=""
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $T/classes
  done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
rm -rf $T/classes/META-INF
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A src/main/assets \
  -I $FW --extra-packages "${PKGS#:}" -J $T/generated-sources/r -F $T/resources.ap_
