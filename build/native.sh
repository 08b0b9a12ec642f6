#!/bin/bash
# Builds the app's JNI libraries into target/native.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/native

# JNI headers of the JDK that runs the build: JAVA_HOME's, else the one javac belongs to.
JDK=${JAVA_HOME:-}
if [ ! -f "$JDK/include/jni.h" ]; then
  JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
CFLAGS="-std=gnu11 -O2 -fPIC -fvisibility=hidden -Wall -I$JDK/include -I$JDK/include/linux -Isrc/main/cpp"
LDFLAGS="-shared -Wl,--no-undefined"
OUT=target/native

# The app's own code, and the stand-ins for the detection networks.
gcc $CFLAGS $LDFLAGS -o $OUT/libdordanor.so \
  src/main/cpp/BitmapPixels.c src/main/cpp/FileUtils.c src/main/cpp/ColorAdjuster.c \
  stubs/cpp/QuadsCNN.c stubs/cpp/AutoRotateCNN.c stubs/cpp/ColorizeCNN.c -lm

# TurboJpeg's JNI glue over Debian's libturbojpeg.
gcc $CFLAGS $LDFLAGS -o $OUT/libjpeg-turbo.so \
  src/main/cpp/BitmapPixels.c src/main/cpp/TurboJpeg.c -lturbojpeg

# The NDK's C++ runtime, loaded first by the app: an empty stand-in.
gcc $CFLAGS $LDFLAGS -o $OUT/libc++_shared.so stubs/cpp/cxx_shared.c

# OpenCV's Java bindings from Debian's libopencv-java, under the name the app loads.
OPENCV=/usr/lib/jni/libopencv_java460.so
if [ ! -f $OPENCV ]; then
  echo "native.sh: $OPENCV is missing (Debian package libopencv-java)" >&2
  exit 1
fi
ln -sf $OPENCV $OUT/libopencv_java3.so
