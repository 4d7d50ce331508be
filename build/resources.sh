#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes, patches copies of their res/ for Debian's aapt and
# runs aapt over our res/ and theirs: R.java for every package and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r
unpack() { # $1 aar, $2 classes dir; echoes the res dir and package of one AAR
  local d=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  true
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
rm -rf $T/classes/META-INF
mkdir -p $T/test-classes
for a in $T/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done
res=() pkgs=()
for d in $T/aar/*/; do
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ] && pkgs+=("$pkg")
  # the old support libraries' resources stand again, under the same names, in androidx's
  [ -d "$d/res" ] && [[ "$pkg" != android.support.* ]] || continue
  rm -rf "$d"/res/*-v3? "$d"/res/*-v3?-*
  find "$d/res" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
    s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/(<attr [^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;
    s/(<attr [^>]*)format="[^"]*"([^>]*name="android:[^"]*")/$1$2/g;
    s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g' {} +
  find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
done
# appcompat-v7's widgets (material-dialogs' choice rows) read a few names that androidx's appcompat
# dropped (its attrs clash with androidx's, so its whole res cannot join): only those names join
v7=$(ls -d $T/aar/appcompat-v7-*/ 2>/dev/null | head -1)
if [ -n "$v7" ]; then
  x=$T/aar/appcompat-v7-missing/res && rm -rf $x && mkdir -p $x/values && echo '<resources>' > $x/values/values.xml
  cut -d' ' -f2,3 "$v7/R.txt" | sort -u | comm -23 - <(cat $T/aar/appcompat-1.3.1/R.txt $T/aar/appcompat-resources-1.3.1/R.txt | cut -d' ' -f2,3 | sort -u) |
  while read -r type name; do
    for f in "$v7"res/$type*/$name.*; do [ -f "$f" ] && mkdir -p $x/$(basename $(dirname $f)) && cp "$f" $x/$(basename $(dirname $f))/; done
    grep -h "<$type name=\"$name\">" "$v7"res/values/values.xml >> $x/values/values.xml || true
  done
  echo '</resources>' >> $x/values/values.xml
  res+=(-S $x)
fi
# the app's assets and the libraries' (libphonenumber's metadata) in one folder, as the device has them
rm -rf $T/assets && mkdir -p $T/assets && cp -r src/main/assets/. $T/assets/
for a in $T/aar/*/assets; do [ -d "$a" ] && cp -r "$a"/. $T/assets/; done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
  -S src/main/res "${res[@]}" -A $T/assets --extra-packages "$extra"
