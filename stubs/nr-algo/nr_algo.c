/*
 * Replacement for the native nr-algo library behind lib.linktop.nexring.util.Algo.
 * parseHr gives the heart-rate byte as a number (0xFF, no value, gives 0).
 * db gives an empty passphrase: the real one is hidden and is not reproduced here.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_lib_linktop_nexring_util_Algo_parseHr(JNIEnv *env, jobject self, jbyte hr, jint m, jint w) {
    int value = hr & 0xFF;
    return value == 0xFF ? 0 : value;
}

JNIEXPORT jstring JNICALL Java_lib_linktop_nexring_util_Algo_db(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}
