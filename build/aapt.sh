#!/bin/sh
# Unpacks the AARs that Maven copied into target/aars and target/test-aars, puts their classes on the
# class paths, and runs aapt once for the app's R, the AARs' R classes and target/resources.ap_.
set -e
framework=$1
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
for dir in aars test-aars; do
  out=$t/classes; [ $dir = test-aars ] && out=$t/test-classes
  for f in $t/$dir/*.aar; do
    [ -f "$f" ] || continue
    d=$t/$dir/$(basename "$f" .aar)
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"
      (cd "$d" && jar xf "../$(basename "$f")")
      touch "$d"
    fi
    if [ -f "$d/classes.jar" ]; then (cd $out && jar xf "../../$d/classes.jar"); fi
  done
done
res=""
for a in appcompat-v7 recyclerview-v7 support-compat coordinatorlayout; do
  res="$res -S $t/aars/com.android.support.$a/res"
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res $res $assets \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout \
  -J $t/generated-sources/r -F $t/resources.ap_
