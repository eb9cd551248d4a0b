#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric; installs the Debian packages the build needs
# when they are missing. Extra arguments go to Maven (e.g. -Dtest=OdometryTest).
set -euo pipefail
cd "$(dirname "$0")/.."
missing=()
for p in maven gcc aapt aidl android-framework-res; do
    dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi
mvn -B -ntp test "$@"
