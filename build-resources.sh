#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs, links the app's resources with those of the unpacked AARs
# into target/resources.ap_ with aapt2, generates R for com.torlano.library, puts each AAR's
# classes.jar into target/classes, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T="$PWD/target"
mkdir -p "$T/res-compiled" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

# Framework resources to link against: API 31's resources.arsc (Debian's API 29 apk lacks lStar).
python3 - "$T/framework/android-all.jar" "$T/framework/framework-res.zip" <<'PY'
import sys, zipfile
src, dst = sys.argv[1:]
with zipfile.ZipFile(src) as i, zipfile.ZipFile(dst, "w") as o:
    for name in ("AndroidManifest.xml", "resources.arsc"):
        o.writestr(name, i.read(name))
PY

# Each AAR (copied by Maven into target/aar-files) is unpacked into its own folder.
python3 - "$T/aar-files" "$T/aars" <<'PY'
import os, sys, zipfile
src, dst = sys.argv[1:]
for name in sorted(os.listdir(src)):
    if name.endswith(".aar"):
        zipfile.ZipFile(os.path.join(src, name)).extractall(os.path.join(dst, name[:-4]))
PY

packages=()
zips=()
for aar in "$T"/aars/*/; do
	name=$(basename "$aar")
	if [ -f "$aar/classes.jar" ]; then
		python3 -c 'import sys, zipfile; zipfile.ZipFile(sys.argv[1]).extractall(sys.argv[2])' "$aar/classes.jar" "$T/classes"
	fi
	if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
		aapt2 compile --dir "$aar/res" -o "$T/res-compiled/$name.zip"
		zips+=(-R "$T/res-compiled/$name.zip")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
	fi
done
aapt2 compile --dir src/main/res -o "$T/res-compiled/app.zip"

extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$T/resources.ap_" -I "$T/framework/framework-res.zip" \
	--manifest src/main/AndroidManifest.xml --java "$T/generated-sources/r" \
	--custom-package com.torlano.library --extra-packages "$extra" \
	--auto-add-overlay "${zips[@]}" "$T/res-compiled/app.zip"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torlano.library
PROPS
if [ -d src/main/assets ]; then
	echo "android_merged_assets=$PWD/src/main/assets" >> "$T/test-classes/com/android/tools/test_config.properties"
fi
