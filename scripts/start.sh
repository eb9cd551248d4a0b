#!/usr/bin/env bash
# Starts the app under Robolectric (SlamApplication, then MainActivity, from the manifest, with the
# stand-ins in stubs/) and prints what it registered: channels, plugins and platform views.
set -euo pipefail
cd "$(dirname "$0")/.."
exec scripts/test.sh -q -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
