#!/usr/bin/env bash
# Called by pom.xml in generate-sources, from the project's root. Unpacks the AARs that
# maven-dependency-plugin copied (their classes onto the class paths), makes the R classes of the
# app and of every library package with Debian's aapt, and tells Robolectric where the resources are.
set -euo pipefail
t=target
unpack() { # $1 = main or test, $2 = where the classes go
  mkdir -p "$2"
  for a in "$t/aar-$1"/*.aar; do
    [ -f "$a" ] || continue
    d=$t/aar/$1/$(basename "$a" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
unpack main $t/classes
unpack test $t/test-classes

res=() packages=()
for d in "$t"/aar/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.project.user.wallpapersrussia
END
