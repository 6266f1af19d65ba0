/*
 * libapp_core: the app's configuration, kept in two plain files of the app's files directory and
 * read at each call: app_config.dat (the app id) and external_config.dat (api, download, anno and
 * version, one a line). Nothing is built in: a value that was never stored reads as "".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define VALUE_MAX 1024

static const char *EXTERNAL_KEYS[] = {"api", "download", "anno", "version"};

/* dir + "/" + name into out, dir being App.getFilesDir(). */
static int file_path(JNIEnv *env, jobject app, const char *name, char *out, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, app);
    jmethodID get_files_dir = (*env)->GetMethodID(env, cls, "getFilesDir", "()Ljava/io/File;");
    jobject dir = (*env)->CallObjectMethod(env, app, get_files_dir);
    if (dir == NULL || (*env)->ExceptionCheck(env)) return 0;
    jclass file_cls = (*env)->GetObjectClass(env, dir);
    jmethodID get_path = (*env)->GetMethodID(env, file_cls, "getAbsolutePath", "()Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallObjectMethod(env, dir, get_path);
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    mkdir(chars, 0700);
    snprintf(out, size, "%s/%s", chars, name);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return 1;
}

/* Line number `line` (from 0) of the file, without its newline; "" when missing. */
static void read_line(JNIEnv *env, jobject app, const char *name, int line, char *out) {
    char path[4096];
    out[0] = '\0';
    if (!file_path(env, app, name, path, sizeof(path))) return;
    FILE *f = fopen(path, "r");
    if (f == NULL) return;
    for (int i = 0; i <= line; i++) {
        if (fgets(out, VALUE_MAX, f) == NULL) {
            out[0] = '\0';
            break;
        }
    }
    fclose(f);
    out[strcspn(out, "\r\n")] = '\0';
}

static jboolean write_lines(JNIEnv *env, jobject app, const char *name, jstring *values, int count) {
    char path[4096];
    if (!file_path(env, app, name, path, sizeof(path))) return JNI_FALSE;
    FILE *f = fopen(path, "w");
    if (f == NULL) return JNI_FALSE;
    for (int i = 0; i < count; i++) {
        const char *chars = values[i] == NULL ? "" : (*env)->GetStringUTFChars(env, values[i], NULL);
        fprintf(f, "%s\n", chars);
        if (values[i] != NULL) (*env)->ReleaseStringUTFChars(env, values[i], chars);
    }
    return fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* Appends "key":"value" with JSON escaping. */
static void append_json(char *json, const char *key, const char *value) {
    if (value[0] == '\0') return;
    char *p = json + strlen(json);
    p += sprintf(p, "%s\"%s\":\"", json[1] == '\0' ? "" : ",", key);
    for (const char *c = value; *c; c++) {
        if (*c == '"' || *c == '\\') *p++ = '\\';
        *p++ = *c;
    }
    strcpy(p, "\"");
}

JNIEXPORT void JNICALL Java_com_rensanix_android_tv_App_nativeOnAppCreate(JNIEnv *env, jobject app) {
    char path[4096];
    file_path(env, app, "", path, sizeof(path));
}

JNIEXPORT jstring JNICALL Java_com_rensanix_android_tv_App_nativeGetAppInfo(JNIEnv *env, jobject app) {
    char json[8 * VALUE_MAX] = "{";
    char value[VALUE_MAX];
    for (int i = 0; i < 4; i++) {
        read_line(env, app, "external_config.dat", i, value);
        append_json(json, EXTERNAL_KEYS[i], value);
    }
    read_line(env, app, "app_config.dat", 0, value);
    append_json(json, "appid", value);
    strcat(json, "}");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jboolean JNICALL Java_com_rensanix_android_tv_App_nativeSetConfigToExternalFiles(JNIEnv *env, jobject app,
        jstring api, jstring download, jstring anno, jstring version) {
    jstring values[] = {api, download, anno, version};
    return write_lines(env, app, "external_config.dat", values, 4);
}

JNIEXPORT jboolean JNICALL Java_com_rensanix_android_tv_App_nativeSetAppIdToExternalFile(JNIEnv *env, jobject app, jstring id) {
    jstring values[] = {id};
    return write_lines(env, app, "app_config.dat", values, 1);
}

JNIEXPORT jstring JNICALL Java_com_rensanix_android_tv_App_nativeGetStaticAppId(JNIEnv *env, jobject app) {
    char value[VALUE_MAX];
    read_line(env, app, "app_config.dat", 0, value);
    return (*env)->NewStringUTF(env, value);
}

/* No address is built in, so App skips its consistency check. */
JNIEXPORT jstring JNICALL Java_com_rensanix_android_tv_App_nativeGetAppApi(JNIEnv *env, jobject app) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_com_rensanix_android_tv_App_nativeCheckApiConsistency(JNIEnv *env, jobject app, jstring info) {
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_rensanix_android_tv_App_nativeGetStaticAppMark(JNIEnv *env, jobject app) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_rensanix_android_tv_App_nativeGetUmengChannel(JNIEnv *env, jobject app) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_rensanix_android_tv_App_nativeGetUmengKey(JNIEnv *env, jobject app) {
    return (*env)->NewStringUTF(env, "");
}

/*
 * Up to `total` distinct [category, index] pairs, taken round the categories from a random one
 * on, each a random index not yet taken within that category's count.
 */
JNIEXPORT jintArray JNICALL Java_com_rensanix_android_tv_ui_fragment_HomeFragment_nativeGetRecommendIndices(JNIEnv *env,
        jobject fragment, jintArray counts_array, jint n, jint total) {
    static int seeded = 0;
    if (!seeded) {
        srand((unsigned) time(NULL) ^ (unsigned) getpid());
        seeded = 1;
    }
    jint *counts = (*env)->GetIntArrayElements(env, counts_array, NULL);
    int length = (*env)->GetArrayLength(env, counts_array);
    if (n > length) n = length;
    int available = 0;
    for (int c = 0; c < n; c++) available += counts[c] > 0 ? counts[c] : 0;
    int want = total < available ? total : available;
    int *left = calloc(n > 0 ? n : 1, sizeof(int));
    char **taken = calloc(n > 0 ? n : 1, sizeof(char *));
    for (int c = 0; c < n; c++) {
        left[c] = counts[c] > 0 ? counts[c] : 0;
        taken[c] = calloc(left[c] + 1, 1);
    }
    jint *pairs = malloc(sizeof(jint) * 2 * (want > 0 ? want : 1));
    int picked = 0;
    for (int c = n > 0 ? rand() % n : 0; picked < want; c = (c + 1) % n) {
        if (left[c] == 0) continue;
        int skip = rand() % left[c];
        int index = -1;
        do {
            index++;
            if (!taken[c][index]) skip--;
        } while (skip >= 0);
        taken[c][index] = 1;
        left[c]--;
        pairs[2 * picked] = c;
        pairs[2 * picked + 1] = index;
        picked++;
    }
    jintArray result = (*env)->NewIntArray(env, 2 * picked);
    (*env)->SetIntArrayRegion(env, result, 0, 2 * picked, pairs);
    for (int c = 0; c < n; c++) free(taken[c]);
    free(taken);
    free(left);
    free(pairs);
    (*env)->ReleaseIntArrayElements(env, counts_array, counts, JNI_ABORT);
    return result;
}
