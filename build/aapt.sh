#!/usr/bin/env bash
# Maven puts no AAR on a class path. Unpacks each AAR in $1 and its classes.jar into the class
# folder $2. Given the framework's resource apk ($3), it then runs aapt on the manifest,
# src/main/res and the AARs' res: R classes into target/generated-sources/r, the linked
# resources into target/resources.ap_ (Robolectric reads them, see test_config.properties).
set -euo pipefail
aars=$1 classes=$2 framework=${3:-}
res=()
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir" && mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
	if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
[ -n "$framework" ] || exit 0
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
	--extra-packages android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
	-J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I "$framework" -F target/resources.ap_
