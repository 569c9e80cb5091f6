#!/usr/bin/env bash
# Builds each program's resources with Debian's aapt: R classes, the resource package
# Robolectric reads, and the test_config.properties that points Robolectric at them; and the
# renderer stand-in's native library.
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
build game norrolio.lorlatro src/main/game/res
(cd "$target/monitor" && jar xf monitor.aar classes.jar)
# The stand-in for the game's native renderer library (stubs/glutils), on the tests' java.library.path.
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libglutils.so" stubs/glutils/glutils.c
