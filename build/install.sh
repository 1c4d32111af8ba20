#!/usr/bin/env bash
# Installs the Debian packages the build needs: aapt (resources), the framework's resources it
# links against, unzip (AARs) and zip.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
        || ! command -v unzip >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip zip
fi
