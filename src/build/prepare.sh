#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): puts the AARs' classes on the class paths, links the
# app's resources with the AARs' into R classes and the resources APK that Robolectric reads, and
# builds the AudioPlayer stand-in library (stubs/audioplayer).
set -euo pipefail
base=$1
java_home=$2
target=$base/target
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/flat" "$target/generated-sources/r" "$target/native"

# Maven copies the AARs to target/aar: unpack each beside itself.
for file in "$aars"/*.aar; do
    rm -rf "${file%.aar}"
    unzip -qo "$file" -d "${file%.aar}"
done

# Maven puts no AAR on a class path: explode each AAR's classes (and bundled jars) into target/classes.
for aar in "$aars"/*/; do
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
done

# Resources: every AAR with res/ is an overlay under the app's; R is generated for each package.
overlays=()
packages=()
for aar in "$aars"/*/; do
    name=$(basename "$aar")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        aapt2 compile --dir "$aar/res" -o "$target/flat/$name.zip"
        overlays+=(-R "$target/flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir "$base/src/main/res" -o "$target/flat/app.zip"
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
    "${overlays[@]}" -R "$target/flat/app.zip" --auto-add-overlay \
    --java "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A "$base/src/main/assets" -o "$target/resources.apk"

# Robolectric finds the app's manifest and resources through this file on the class path.
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.apk
android_custom_package=com.pelbenex.traincontroller
PROPS

# The AudioPlayer stand-in, found through java.library.path.
if [ -f "$base/stubs/audioplayer/AudioPlayer.c" ]; then
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        "$base/stubs/audioplayer/AudioPlayer.c" -o "$target/native/libAudioPlayer.so"
fi
