#!/bin/bash
# The Android part of the build, run by Maven (generate-sources) with the JDK's home as $1:
# unpacks the AARs that Maven copied to target/aar (their classes into target/classes),
# makes R and the resource APK with aapt, the test config that Robolectric reads,
# and the native libraries: native-lib and the libnode stand-in of stubs/node.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/native
res=() packages=()
for aar in $t/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d $t/classes
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
    "android_resource_apk=$PWD/$t/resources.ap_" "android_custom_package=com.talvira.screening" \
    > $t/test-classes/com/android/tools/test_config.properties
g++ -shared -fPIC -o $t/native/libnode.so stubs/node/node.cpp
g++ -shared -fPIC -I"$1/include" -I"$1/include/linux" -Istubs/node -o $t/native/libnative-lib.so \
    src/main/cpp/native-lib.cpp -L$t/native -lnode -Wl,-rpath,'$ORIGIN'
