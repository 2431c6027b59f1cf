#!/usr/bin/env bash
# Build step run by the pom (antrun): makes the AndroidX AARs usable on a Maven class path and
# packages the app's resources for Robolectric with Debian's aapt.
#  - each AAR's classes.jar and libs/*.jar are unzipped into target/classes (test-only AARs into
#    target/test-classes);
#  - aapt builds target/resources.ap_ from src/main/AndroidManifest.xml, src/main/res and the AARs'
#    res, and writes the AARs' R classes to target/generated-sources/aapt;
#  - the app's generated R.java is compared with the checked-in src/main/java/.../R.java (ids pinned
#    by res/values/public.xml): the build fails if they drift;
#  - Robolectric finds the .ap_ through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/aar-work
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework (apt-get install android-framework-res)" >&2; exit 1; }

res_args=()
packages=()
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  dest=$target/test-classes
  [ -f "$target/aars/main/$name.aar" ] && dest=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # aapt v1 does not take <id name=".."/>; framework-res (API 29) has no android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' -e '/<item name="android:lStar">/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

# The app's own R is checked in; its ids must be the ones aapt assigned.
app_r=$gen/com/welmeto/tongzhougongji/R.java
python3 - "$app_r" src/main/java/com/welmeto/tongzhougongji/R.java <<'PY'
import re, sys
def ids(path):
    found, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m:
            found[kind, m.group(1)] = int(m.group(2), 0)
    return found
generated, checked_in = ids(sys.argv[1]), ids(sys.argv[2])
drift = [k for k, v in checked_in.items() if generated.get(k) != v]
if drift:
    sys.exit("resource ids drifted from R.java: %s" % drift)
PY
rm -rf "$gen/com/welmeto"
echo "android_resource_apk=$(pwd)/$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
