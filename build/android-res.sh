#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun-plugin from the project root).
#   main: unpack the AARs that maven-dependency-plugin copied to target/aars/main, put their
#         classes into target/classes, run Debian's aapt over the app's and the AARs' res/ to make
#         R (final ids) for the app and each library package, and package the resources and the
#         test config that Robolectric reads.
#   test: put the classes of test-only AARs (Robolectric's androidx.test ones) into
#         target/test-classes.
set -euo pipefail
mode=$1
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar-file dest
    rm -rf "$2"; mkdir -p "$2"
    (cd "$2" && jar xf "$1")
}

add_classes() { # unpacked-aar classes-dir
    for j in "$1"/classes.jar "$1"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$j")
    done
    rm -rf "$2/META-INF"
}

if [ "$mode" = main ]; then
    mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
    res_args=(-S src/main/res -S stubs/libs/res)
    packages=()
    for aar in "$T"/aars/main/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$PWD/$T/aar/$name"
        unpack "$PWD/$aar" "$dir"
        add_classes "$dir" "$T/classes"
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt v1 does not read some newer syntax of the AARs' resources
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
            find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            res_args+=(-S "$dir/res")
            pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
            packages+=("$pkg")
        fi
    done
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay \
        -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
        "${res_args[@]}" \
        -J "$T/generated-sources/r" --extra-packages "$extra" \
        -F "$T/resources.ap_"
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.telteza.yushu
PROPS
else
    mkdir -p "$T/test-classes"
    for aar in "$T"/aars/test/*.aar; do
        name=$(basename "$aar")
        [ -f "$T/aars/main/$name" ] && continue
        dir="$PWD/$T/aar-test/${name%.aar}"
        unpack "$PWD/$aar" "$dir"
        add_classes "$dir" "$T/test-classes"
    done
fi
