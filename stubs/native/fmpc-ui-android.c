/*
 * Stand-in for the native fmpc point-cloud renderer (libfmpc-ui-android), which is not available:
 * it keeps whether the engine runs and which surface it was given, and takes touch events only
 * while both are there. It draws nothing.
 */
#include <jni.h>

static int engine_running;
static jobject surface;

JNIEXPORT void JNICALL Java_com_ralnelio_fmpc_PCViewEngine_initEngine(JNIEnv *env, jclass cls) {
    engine_running = 1;
}

JNIEXPORT void JNICALL Java_com_ralnelio_fmpc_PCViewEngine_destroyEngine(JNIEnv *env, jclass cls) {
    engine_running = 0;
}

JNIEXPORT void JNICALL Java_com_ralnelio_fmpc_PCViewEngine_clearSurface(JNIEnv *env, jclass cls) {
    if (surface != NULL) {
        (*env)->DeleteGlobalRef(env, surface);
        surface = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_ralnelio_fmpc_PCViewEngine_setSurface(JNIEnv *env, jclass cls, jobject s) {
    Java_com_ralnelio_fmpc_PCViewEngine_clearSurface(env, cls);
    surface = s == NULL ? NULL : (*env)->NewGlobalRef(env, s);
}

JNIEXPORT jboolean JNICALL Java_com_ralnelio_fmpc_PCViewEngine_callTouchEvent(JNIEnv *env, jclass cls, jobject event) {
    return engine_running && surface != NULL && event != NULL ? JNI_TRUE : JNI_FALSE;
}
