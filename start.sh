#!/usr/bin/env bash
# Starts the app as Android's launcher does, under Robolectric (the host), against the API server stand-in,
# and prints what a user would see. Builds first if needed (Maven compiles only what changed).
cd "$(dirname "$0")"
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -E '^\[app\]|ERROR|FAIL'
