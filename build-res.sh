#!/bin/bash
# Unpacks the AARs that copy-dependencies gathered and makes R and the resource apk with Debian's aapt;
# makes the stand-in server's self-signed certificate for www.tracker-server.example and a trust store with it.
set -e
T=${1:-target}
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools $T/classes
S="-S src/main/res"; P=""
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n; mkdir -p $d
  unzip -oq $a -d $d
  [ -f $d/classes.jar ] && unzip -oq $d/classes.jar -d $T/classes
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    find $d/res -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' {} +
    S="$S -S $d/res"
    pkg=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2); P="$P:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay ${P:+--extra-packages ${P#:}} -J $T/generated-sources/r -M src/main/AndroidManifest.xml $S -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
printf 'android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_custom_package=com.fw.gps.lhyk\n' "$(cd $T && pwd)" "$PWD" > $T/test-classes/com/android/tools/test_config.properties
if [ ! -f $T/tracker-server.p12 ]; then
  rm -f $T/tracker-server.cer $T/truststore.p12
  keytool -genkeypair -keystore $T/tracker-server.p12 -storetype PKCS12 -storepass changeit -alias tracker-server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.tracker-server.example -ext SAN=dns:www.tracker-server.example,dns:www.gpsserver.example,dns:api2.tracker-service.example
  keytool -exportcert -keystore $T/tracker-server.p12 -storepass changeit -alias tracker-server -file $T/tracker-server.cer
  keytool -importcert -noprompt -keystore $T/truststore.p12 -storetype PKCS12 -storepass changeit -alias tracker-server -file $T/tracker-server.cer
fi
