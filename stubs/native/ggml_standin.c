/*
 * Stand-in for libggml.so, libggml-base.so, libggml-cpu.so and libllama.so, which
 * LlamaInference loads before its JNI library and which no package registry serves. The JNI
 * stand-in (llama_standin.c) needs nothing from them: each is an empty library that loads.
 */
int welnotra_standin_library(void) { return 0; }
