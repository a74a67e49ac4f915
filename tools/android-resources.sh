#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): installs the npm package that holds SplashScreen, unpacks the
# AARs that Maven copied into target/aar, puts their classes on the class path, and makes R and the resource APK
# with Debian's aapt in one call over the project's res and each AAR's res (the project's first: it wins).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/react-native-splash-screen ] || npm install --no-audit --no-fund
t=target
# The splash library's res, less its values/refs.xml: that alias of launch_screen stands in for the app's own
# layout, which overrides it as Gradle's merge would.
rm -rf "$t/splash-res" && mkdir -p "$t" && cp -r node_modules/react-native-splash-screen/android/src/main/res "$t/splash-res"
rm "$t/splash-res/values/refs.xml"
res=(-S src/main/res -S "$t/splash-res")
packages=com.valratro.alansdk:org.devio.rn.splashscreen
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/unpacked/$name
    case $aar in
        */main/*) classes=$t/classes ;;
        *) [ -e "$t/aar/main/$name.aar" ] && continue; classes=$t/test-classes ;;
    esac
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" "$classes"
        unzip -q -o "$aar" -d "$dir"
        [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    fi
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$packages"
