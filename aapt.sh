#!/bin/sh
# Run by Maven (generate-sources) after copy-dependencies put every AAR in target/aar:
# unpack AAR classes into target/classes, build R.java + resource APK with Debian's aapt, compile R.
set -e
T=$PWD/target; S=""; P=""
mkdir -p $T/classes $T/r
for a in $T/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf $a)
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || (cd $T/classes && jar xf $j); done
  [ ! -d $d/res ] || S="$S -S $d/res"
  P="$P:$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J $T/r -F $T/app.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
