#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes on the class paths (target/classes), links the app's
# and the AARs' resources with Debian's aapt into target/resources.ap_ (the apk Robolectric reads) and writes the
# libraries' R classes to target/r. The app keeps its hand-written R.java; res/values/public.xml pins its ids.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf $t/aarx $t/r
mkdir -p $t/aarx $t/r $t/classes
res=(); pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aarx/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 (API 29) can't read these in current AAR res; only the extracted copies are edited
    grep -rlZ 'android:lStar\|@android:color/system_' "$d/res" | xargs -0r sed -i '/android:lStar/d; /@android:color\/system_/d'
    grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -F $t/resources.ap_ -J $t/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f $t/r/online/ixmetec/rblive/R.java
