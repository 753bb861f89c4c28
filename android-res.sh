#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) in target/: unpacks each AAR that copy-dependencies left
# in aars/, puts its classes in classes/, and has Debian's aapt make R (in $2) and the resource apk
# resources.ap_ from src/main/res and the AARs' res, linked against framework-res.apk ($1).
set -e
framework_res=$1 r_dir=$2
rm -rf aar; mkdir -p aar classes "$r_dir"; res=''
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar); mkdir -p "$d"; (cd "$d" && jar xf "../../$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd classes && jar xf "../$j"); fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name=".."/> where it expects an item
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' {} +
    res="$res -S $d/res"
  fi
done
# the AARs' classes use their own R, so aapt makes one for each AAR's package too
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$framework_res" \
  -S ../src/main/res $res -J "$r_dir" -F resources.ap_ --extra-packages "$pkgs"
