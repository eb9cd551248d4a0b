/*
 * Stand-in for the SLAM device's native library (libslam), which is not available: it keeps the
 * callbacks and the coord service port it is given and answers from them. No device feeds it, so it
 * never calls the callbacks itself.
 */
#include <jni.h>
#include <stdio.h>

static jobject point_cloud_callback;
static jobject odometry_callback;
static int point_cloud_registered;
static int coord_port;

static void keep(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot != NULL) {
        (*env)->DeleteGlobalRef(env, *slot);
    }
    *slot = value == NULL ? NULL : (*env)->NewGlobalRef(env, value);
}

JNIEXPORT void JNICALL Java_com_ralnelio_slamgo_view_SlamJni_setPointCloudCallback(JNIEnv *env, jclass cls, jobject callback) {
    keep(env, &point_cloud_callback, callback);
}

JNIEXPORT void JNICALL Java_com_ralnelio_slamgo_view_SlamJni_setOdometryCallback(JNIEnv *env, jclass cls, jobject callback) {
    keep(env, &odometry_callback, callback);
}

JNIEXPORT void JNICALL Java_com_ralnelio_slamgo_view_SlamJni_registReal3DPointCloud(JNIEnv *env, jclass cls) {
    point_cloud_registered = 1;
}

JNIEXPORT void JNICALL Java_com_ralnelio_slamgo_view_SlamJni_startCoordService(JNIEnv *env, jclass cls, jint port) {
    coord_port = port;
}

JNIEXPORT jstring JNICALL Java_com_ralnelio_slamgo_view_SlamJni_getFeimaCoordVersion(JNIEnv *env, jclass cls) {
    char version[64];
    snprintf(version, sizeof version, "stand-in 1.0 (port %d)", coord_port);
    return (*env)->NewStringUTF(env, version);
}
