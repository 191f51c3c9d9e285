#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs onto the class path, makes R and
# the resource table with aapt, tells Robolectric where they are, and makes the stand-in server's
# certificate for every host in stubs/hosts.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

stub_res=()
[ -d stubs/res ] && stub_res=(-S stubs/res)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${stub_res[@]}" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.hh85.hangzhouquan
PROPS

# The stand-in server's certificate: one key whose alternative names are the hosts the app names.
store=$target/stub
if [ ! -f "$store/trust.jks" ] || [ stubs/hosts -nt "$store/trust.jks" ]; then
  rm -rf "$store"; mkdir -p "$store"
  san=$(grep -v '^#' stubs/hosts | tr -s ' \t' '\n' | tail -n +2 | sed '/^$/d; s/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=$san" -keystore "$store/server.jks" -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias stub -keystore "$store/server.jks" -storepass changeit -file "$store/stub.cer"
  keytool -importcert -alias stub -file "$store/stub.cer" -keystore "$store/trust.jks" \
    -storepass changeit -noprompt
fi
