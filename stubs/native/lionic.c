/*
 * Stand-in for the maker's native library liblionic, which is not available: it gives
 * LCApplication.stringFromJNI() the name of the app's log file (filesDir/log/<name>.txt),
 * which LCApplication hands to logger.Logger.initialize.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_ralsavo_sd3prj_security_LCApplication_stringFromJNI(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return (*env)->NewStringUTF(env, "lionic-security");
}
