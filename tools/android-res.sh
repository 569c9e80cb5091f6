#!/usr/bin/env bash
# Builds each program's resources with Debian's aapt: R classes, the resource package
# Robolectric reads, and the test_config.properties that points Robolectric at them; the Java
# of the AIDL interfaces (Debian's aidl); and the renderer stand-in's native library.
set -euo pipefail
framework=$1; target=$2
cd "$(dirname "$0")/.."
mkdir -p "$target/generated-sources/r" "$target/generated-sources/aidl" "$target/native"
# Both resource packages hold the console's and the game's resources, in one order, so their ids
# are alike and one R serves both: the console's code runs in the game's run too (the two
# programs installed side by side, as in the together tests).
res="-S src/main/console/res -S src/main/game/res"
build() { # name, R package
  local name=$1 pkg=$2 dir=src/main/$1
  local conf=$target/robolectric/$name/com/android/tools
  mkdir -p "$conf" "$dir/assets"
  aapt package -f --auto-add-overlay -M "$dir/AndroidManifest.xml" $res -A "$dir/assets" \
    -I "$framework" -F "$target/$name-res.apk" ${3:+-m -J "$target/generated-sources/r" $3}
  cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$dir/AndroidManifest.xml
android_resource_apk=$target/$name-res.apk
android_merged_assets=$PWD/$dir/assets
android_custom_package=$pkg
PROPS
}
build console norrolio.gameconsole.services \
  "--custom-package norrolio.gameconsole.services --extra-packages norrolio.lorlatro"
build game norrolio.lorlatro
# The framework's parcelables the AIDL files import.
echo "parcelable android.content.Intent;" > "$target/generated-sources/framework.aidl"
find src/main/aidl -name 'I*.aidl' -exec aidl --lang=java -p "$target/generated-sources/framework.aidl" \
  -I src/main/aidl -o "$target/generated-sources/aidl" {} \;
(cd "$target/monitor" && jar xf monitor.aar classes.jar)
# The stand-in for the game's native renderer library (stubs/glutils), on the tests' java.library.path.
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libglutils.so" stubs/glutils/glutils.c
