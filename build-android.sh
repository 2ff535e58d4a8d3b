#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): Capacitor from npm, the AARs' classes and
# resources, R and the resource apk from aapt, and the stand-in backend's certificate and host name.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund

rm -rf $T/aar/res $T/assets $T/generated-sources/r
mkdir -p $T/aar/res $T/assets $T/generated-sources/r $T/classes $T/test-classes
packages=com.getcapacitor.android
res_dirs=(-S src/main/res -S $CAP/res)

# classes.jar and libs/*.jar of an AAR, unpacked into a class folder
unpack_classes() {
    local tmp
    tmp=$(mktemp -d)
    unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -rf "$tmp"
}

for aar in $T/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" $T/classes
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d $T/aar/res/"$name" 2>/dev/null || true
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/res/"$name"/AndroidManifest.xml)
    [ -d $T/aar/res/"$name"/res ] || continue
    # aapt v1 and the API 29 framework: ids as items, and lStar (API 31) as an attribute of its own
    find $T/aar/res/"$name"/res -path '*/values*/*.xml' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res_dirs+=(-S $T/aar/res/"$name"/res)
    # the first commit holds androidx.viewpager.R
    [ "$package" = androidx.viewpager ] || packages+=":$package"
done

for aar in $T/aar/test/*.aar; do
    [ -f $T/aar/main/"$(basename "$aar")" ] || unpack_classes "$aar" $T/test-classes
done

cp $CAP/assets/native-bridge.js $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
    -A $T/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J $T/generated-sources/r -F $T/resources.ap_
# the first commit holds com.alteria.hr.R
rm $T/generated-sources/r/com/alteria/hr/R.java

# The stand-in punch backend: a certificate for punch-backend.example, trusted by the tests,
# and a hosts file that points that name at this machine.
if [ ! -f $T/punch-backend.p12 ]; then
    keytool -genkeypair -alias punch-backend -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=punch-backend.example -ext SAN=dns:punch-backend.example \
        -keystore $T/punch-backend.p12 -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias punch-backend -keystore $T/punch-backend.p12 -storepass changeit -rfc \
        -file $T/punch-backend.pem
    keytool -importcert -noprompt -alias punch-backend -file $T/punch-backend.pem \
        -keystore $T/trust.p12 -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 localhost punch-backend.example\n' > $T/hosts
