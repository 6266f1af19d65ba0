/*
 * libsecurity: the device checks App calls. The VPN check is VpnGuard's; the emulator detection
 * flag is kept here for the process.
 */
#include <jni.h>

static jboolean emulator_detection = JNI_TRUE;

JNIEXPORT void JNICALL Java_com_rensanix_android_tv_App_nativeCheckVpnAndTerminate(JNIEnv *env, jobject app) {
    jclass guard = (*env)->FindClass(env, "unnamed/VpnGuard");
    if (guard == NULL) return;
    jmethodID check = (*env)->GetStaticMethodID(env, guard, "checkAndTerminateIfVpnActive", "(Landroid/content/Context;)V");
    if (check != NULL) (*env)->CallStaticVoidMethod(env, guard, check, app);
}

JNIEXPORT void JNICALL Java_com_rensanix_android_tv_App_nativeSetEmulatorDetection(JNIEnv *env, jobject app, jboolean enable) {
    emulator_detection = enable;
}
