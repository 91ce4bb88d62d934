#!/bin/sh
# Build step (run by Maven in initialize): compiles the stand-in of the app's native llama library
# into target/native/libdortanex_llama.so, which the tests and the start put on java.library.path.
# Usage: stubs/llama-native/build.sh <java.home>. Without a C compiler or the JDK's JNI headers it
# builds nothing: LlamaNative.isAvailable is then false and the local engine reports its error.
set -eu
cd "$(dirname "$0")/../.."
JAVA_HOME_DIR=$1
OUT=target/native/libdortanex_llama.so
SRC=stubs/llama-native/dortanex_llama.c
CC=${CC:-cc}
if ! command -v "$CC" >/dev/null 2>&1 || [ ! -f "$JAVA_HOME_DIR/include/jni.h" ]; then
    echo "llama-native: no C compiler or JNI headers, the local AI stays unavailable" >&2
    exit 0
fi
if [ -f "$OUT" ] && [ "$OUT" -nt "$SRC" ]; then exit 0; fi
mkdir -p target/native
"$CC" -std=c11 -D_POSIX_C_SOURCE=200809L -O2 -Wall -Wextra -shared -fPIC \
    -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" -o "$OUT" "$SRC"
