/*
 * Stand-in for libweixiao_translation_llama.so, the llama.cpp translation JNI library behind
 * com.welnotra.atool.AI.Translation.LlamaInference, which no package registry serves.
 * No language model: loadModel() opens the model file, reads its size and first bytes and keeps
 * them behind nativeHandle; translate() returns the input marked with the target language,
 * "[<targetLang>] <text>"; translateStreaming() hands the same result over word by word.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    long size;
    unsigned char magic[4];
} Model;

static jfieldID handle_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "nativeHandle", "J");
}

static Model *get_model(JNIEnv *env, jobject thiz) {
    return (Model *) (intptr_t) (*env)->GetLongField(env, thiz, handle_field(env, thiz));
}

static void free_model(JNIEnv *env, jobject thiz) {
    Model *m = get_model(env, thiz);
    free(m);
    (*env)->SetLongField(env, thiz, handle_field(env, thiz), 0);
}

JNIEXPORT jboolean JNICALL Java_com_welnotra_atool_AI_Translation_LlamaInference_loadModel(
        JNIEnv *env, jobject thiz, jstring jpath) {
    if (!jpath) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!f) return JNI_FALSE;
    Model m = {0};
    size_t got = fread(m.magic, 1, sizeof m.magic, f);
    fseek(f, 0, SEEK_END);
    m.size = ftell(f);
    fclose(f);
    if (got == 0 || m.size <= 0) return JNI_FALSE;
    free_model(env, thiz);
    Model *p = malloc(sizeof *p);
    if (!p) return JNI_FALSE;
    *p = m;
    (*env)->SetLongField(env, thiz, handle_field(env, thiz), (jlong) (intptr_t) p);
    return JNI_TRUE;
}

/* "[lang] text" in modified UTF-8, or NULL when no model is loaded. Caller frees. */
static char *mark(JNIEnv *env, jobject thiz, jstring jtext, jstring jlang) {
    if (!get_model(env, thiz) || !jtext || !jlang) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
    const char *lang = (*env)->GetStringUTFChars(env, jlang, NULL);
    size_t n = strlen(text) + strlen(lang) + 4;
    char *out = malloc(n);
    if (out) snprintf(out, n, "[%s] %s", lang, text);
    (*env)->ReleaseStringUTFChars(env, jtext, text);
    (*env)->ReleaseStringUTFChars(env, jlang, lang);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_welnotra_atool_AI_Translation_LlamaInference_translate(
        JNIEnv *env, jobject thiz, jstring jtext, jstring jlang) {
    char *out = mark(env, thiz, jtext, jlang);
    if (!out) return (*env)->NewStringUTF(env, "Error: model not loaded");
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

JNIEXPORT void JNICALL Java_com_welnotra_atool_AI_Translation_LlamaInference_translateStreaming(
        JNIEnv *env, jobject thiz, jstring jtext, jstring jlang, jobject cb) {
    if (!cb) return;
    jclass cls = (*env)->GetObjectClass(env, cb);
    jmethodID onToken = (*env)->GetMethodID(env, cls, "onToken", "(Ljava/lang/String;)V");
    jmethodID onComplete = (*env)->GetMethodID(env, cls, "onComplete", "(Ljava/lang/String;)V");
    jmethodID onError = (*env)->GetMethodID(env, cls, "onError", "(Ljava/lang/String;)V");
    char *out = mark(env, thiz, jtext, jlang);
    if (!out) {
        (*env)->CallVoidMethod(env, cb, onError, (*env)->NewStringUTF(env, "model not loaded"));
        return;
    }
    /* One token per word, each carrying its following spaces. */
    for (char *p = out; *p && !(*env)->ExceptionCheck(env);) {
        char *q = p;
        while (*q && *q != ' ') q++;
        while (*q == ' ') q++;
        char saved = *q;
        *q = 0;
        jstring tok = (*env)->NewStringUTF(env, p);
        (*env)->CallVoidMethod(env, cb, onToken, tok);
        (*env)->DeleteLocalRef(env, tok);
        *q = saved;
        p = q;
    }
    if (!(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, cb, onComplete, (*env)->NewStringUTF(env, out));
    free(out);
}

JNIEXPORT void JNICALL Java_com_welnotra_atool_AI_Translation_LlamaInference_release(
        JNIEnv *env, jobject thiz) {
    free_model(env, thiz);
}
