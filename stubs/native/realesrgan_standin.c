/*
 * Stand-in for libwelnotra_realesrgan.so, the Real-ESRGAN (ncnn) JNI library behind
 * com.welnotra.atool.AI.SuperResolution.RealESRGAN, which no package registry serves.
 * No neural network: process() checks that the model folder holds a .param and a .bin file, then
 * enlarges the image by the model's scale factor with bilinear scaling, through Debian's ffmpeg
 * (found on PATH), which also decodes and encodes the JPEG/PNG files.
 * Arguments follow the callers: (modelDir, input, output, tileSize, prepadding, threads, scale).
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>

extern char **environ;

#define MAX_MODELS 16
static char loaded[MAX_MODELS][PATH_MAX];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int has_suffix(const char *s, const char *suffix) {
    size_t n = strlen(s), m = strlen(suffix);
    return n >= m && strcmp(s + n - m, suffix) == 0;
}

/* A model folder must hold <something>.param and <something>.bin. */
static int model_ok(const char *dir) {
    DIR *d = opendir(dir);
    if (!d) return 0;
    int param = 0, bin = 0;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (has_suffix(e->d_name, ".param")) param = 1;
        if (has_suffix(e->d_name, ".bin")) bin = 1;
    }
    closedir(d);
    return param && bin;
}

static void remember(const char *dir) {
    pthread_mutex_lock(&lock);
    int free_slot = -1;
    for (int i = 0; i < MAX_MODELS; i++) {
        if (strcmp(loaded[i], dir) == 0) { free_slot = -2; break; }
        if (free_slot == -1 && loaded[i][0] == 0) free_slot = i;
    }
    if (free_slot >= 0) snprintf(loaded[free_slot], PATH_MAX, "%s", dir);
    pthread_mutex_unlock(&lock);
}

static int scale_image(const char *in, const char *out, int scale) {
    char filter[64];
    snprintf(filter, sizeof filter, "scale=iw*%d:ih*%d:flags=bilinear", scale, scale);
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-y", "-i", (char *) in, "-vf", filter,
                    "-frames:v", "1", "-update", "1", "-q:v", "2", (char *) out, NULL};
    pid_t pid;
    if (posix_spawnp(&pid, "ffmpeg", NULL, NULL, argv, environ) != 0) return -2;
    int status;
    if (waitpid(pid, &status, 0) < 0) return -3;
    if (!WIFEXITED(status) || WEXITSTATUS(status) != 0) return -4;
    struct stat st;
    return stat(out, &st) == 0 && st.st_size > 0 ? 0 : -5;
}

JNIEXPORT jint JNICALL Java_com_welnotra_atool_AI_SuperResolution_RealESRGAN_process(
        JNIEnv *env, jclass cls, jstring jmodel, jstring jin, jstring jout,
        jint tileSize, jint prepadding, jint threads, jint scale) {
    if (!jmodel || !jin || !jout || scale < 1) return -1;
    const char *model = (*env)->GetStringUTFChars(env, jmodel, NULL);
    const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
    const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
    int ret = -1;
    if (model_ok(model)) {
        remember(model);
        ret = scale_image(in, out, scale);
    }
    (*env)->ReleaseStringUTFChars(env, jmodel, model);
    (*env)->ReleaseStringUTFChars(env, jin, in);
    (*env)->ReleaseStringUTFChars(env, jout, out);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_welnotra_atool_AI_SuperResolution_RealESRGAN_releaseModel(
        JNIEnv *env, jclass cls, jstring jmodel) {
    if (!jmodel) return -1;
    const char *model = (*env)->GetStringUTFChars(env, jmodel, NULL);
    int ret = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_MODELS; i++) {
        if (loaded[i][0] && strcmp(loaded[i], model) == 0) { loaded[i][0] = 0; ret = 0; }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jmodel, model);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_welnotra_atool_AI_SuperResolution_RealESRGAN_releaseAllModels(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    memset(loaded, 0, sizeof loaded);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_welnotra_atool_AI_SuperResolution_RealESRGAN_cleanup(
        JNIEnv *env, jclass cls) {
    Java_com_welnotra_atool_AI_SuperResolution_RealESRGAN_releaseAllModels(env, cls);
}
