#!/usr/bin/env bash
# Builds each program's resources with Debian's aapt: R classes, the resource package
# Robolectric reads, and the test_config.properties that points Robolectric at them.
set -euo pipefail
framework=$1; target=$2
cd "$(dirname "$0")/.."
mkdir -p "$target/generated-sources/r" "$target/native"
build() { # name, R package, res dir or ""
  local name=$1 pkg=$2 res=$3 dir=src/main/$1
  local conf=$target/robolectric/$name/com/android/tools
  mkdir -p "$conf" "$dir/assets"
  aapt package -f -m -J "$target/generated-sources/r" --custom-package "$pkg" \
    -M "$dir/AndroidManifest.xml" ${res:+-S "$res"} -A "$dir/assets" \
    -I "$framework" -F "$target/$name-res.apk"
  cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$dir/AndroidManifest.xml
android_resource_apk=$target/$name-res.apk
android_merged_assets=$PWD/$dir/assets
android_custom_package=$pkg
PROPS
}
build console norrolio.gameconsole.services src/main/console/res
build game norrolio.lorlatro ""
(cd "$target/monitor" && jar xf monitor.aar classes.jar)
