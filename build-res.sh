# Run by Maven (generate-sources): unpacks the AARs that it copied to target/aars, puts their
# classes on the class paths, compiles the app's and the libraries' resources with Debian's aapt
# into R.java and target/resources.ap_ for Robolectric, and makes the station stand-in's certificate.
set -e
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename $f .aar)
  unzip -qo $f -d $d
  case $d in */monitor-*|*/espresso-*) c=test-classes; rm -rf $d/res;; *) c=classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -x 'META-INF/*' -d $t/$c; done
done
# aapt v1 does not know aapt2's <id name="x"/>
sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' $t/aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $(printf -- '-S %s ' $t/aar/*/res) \
  -J $t/r -F $t/resources.ap_ --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/*/AndroidManifest.xml | paste -sd:)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $PWD/$t/resources.ap_ \
  > $t/test-classes/com/android/tools/test_config.properties
[ -f $t/station.p12 ] || keytool -genkeypair -keystore $t/station.p12 -storetype PKCS12 -storepass station -alias station \
  -keyalg RSA -dname CN=station -validity 3650 -ext SAN=dns:apps.radio-station.example,dns:cdn.radio-station.example
