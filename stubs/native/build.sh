#!/bin/sh
# Builds the JNI stand-in libraries (see the .c files beside this script) into <outdir>:
# libwelnotra_realesrgan.so, and the five files LlamaInference loads from <data dir>/Llama/lib.
set -e
OUT="${1:?usage: build.sh <outdir>}"
DIR="$(cd "$(dirname "$0")" && pwd)"
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
CC="${CC:-gcc}"
INC="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
mkdir -p "$OUT"
$CC -shared -fPIC -O2 $INC -o "$OUT/libwelnotra_realesrgan.so" "$DIR/realesrgan_standin.c"
$CC -shared -fPIC -O2 $INC -o "$OUT/libweixiao_translation_llama.so" "$DIR/llama_standin.c"
for name in ggml ggml-base ggml-cpu llama; do
    $CC -shared -fPIC -O2 -o "$OUT/lib$name.so" "$DIR/ggml_standin.c"
done
