#!/bin/bash
# Builds the app's JNI libraries into target/native.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/native
