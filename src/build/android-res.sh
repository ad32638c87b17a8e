# Called by maven-antrun-plugin (env B=target dir, S=basedir). Turns the AARs that maven-dependency-plugin copied to
# $B/aar into one class dir, R.java sources and a resource apk for Robolectric. Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
A=$B/aar; R=(); pk=
rm -rf $A/x $A/classes $A/flat $B/generated-sources/r; mkdir -p $A/x $A/classes $A/flat $A/stub/res/values $B/test-classes/com/android/tools
for f in $A/*.aar; do
  n=$(basename $f .aar); d=$A/x/$n; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $A/classes; done
  [ ! -d $d/res ] || { aapt2 compile --dir $d/res -o $A/flat/$n.zip; R+=(-R $A/flat/$n.zip); }
  [ ! -s $d/R.txt ] || pk+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# Debian's framework-res.apk is API 29; androidx.core >= 1.7 refers to android:attr/lStar (API 31): add a stub with its real id.
echo '<manifest package="android"/>' > $A/stub/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $A/stub/res/values/a.xml
aapt package -f -x -M $A/stub/AndroidManifest.xml -S $A/stub/res -F $A/lstar.apk
# The library has no resources of its own yet (git keeps no empty folder).
[ ! -d $S/src/main/res ] || { aapt2 compile --dir $S/src/main/res -o $A/flat/main.zip; R+=(-R $A/flat/main.zip); }
aapt2 link -o $B/res.apk -I /usr/share/android-framework-res/framework-res.apk -I $A/lstar.apk --auto-add-overlay \
  --manifest $S/src/main/AndroidManifest.xml --java $B/generated-sources/r --extra-packages ${pk#:} "${R[@]}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.caltalia.sdk\n' \
  $S/src/main/AndroidManifest.xml $B/res.apk > $B/test-classes/com/android/tools/test_config.properties
