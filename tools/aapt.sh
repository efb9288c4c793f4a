#!/bin/sh
# Unpacks the AARs that Maven copied (turning old support-library ones into AndroidX),
# puts their classes on the build path and links all resources with aapt into
# R classes and a resource apk for Robolectric.
set -e
T=$1; JCP=$2
mkdir -p $T/aar $T/classes $T/generated-sources/r
S=""; P=""
rm -rf $T/aarx; mkdir -p $T/aarx; M=""
for a in $T/aarfiles/*.aar; do
  case $(basename $a) in androidx.*|com.google.*) cp $a $T/aarx/ ;; *) M="$M $a $T/aarx/$(basename $a)" ;; esac
done
[ -z "$M" ] || java -cp "$JCP" tools/Jetify.java $M
for a in $T/aarx/*.aar; do
  n=$(basename $a .aar)
  rm -rf $T/aar/$n; mkdir -p $T/aar/$n; unzip -q -o $a -d $T/aar/$n
  [ -f $T/aar/$n/classes.jar ] && unzip -q -o $T/aar/$n/classes.jar -d $T/classes
  if [ -d $T/aar/$n/res ]; then
    find $T/aar/$n/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    S="$S -S $T/aar/$n/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -1)"
  fi
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_ --extra-packages ${P#:}
