/*
 * Stand-in for the trained colourisation network behind com.dordanor.Core.ColorizeCNN, which
 * can't be had: no network loads and colorize leaves the bitmap as it is.
 */
#include <jni.h>

/* What colorize returns: the network is not loaded. */
#define COLORIZE_ERROR_NO_NETWORK (-1)

static int gNetworkCopied = 0;

JNIEXPORT jboolean JNICALL Java_com_dordanor_Core_ColorizeCNN_loadNetwork(JNIEnv *env, jclass cls, jstring networkPath)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dordanor_Core_ColorizeCNN_unloadNetwork(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_com_dordanor_Core_ColorizeCNN_colorize(JNIEnv *env, jclass cls, jobject bitmap)
{
	return COLORIZE_ERROR_NO_NETWORK;
}

JNIEXPORT void JNICALL Java_com_dordanor_Core_ColorizeCNN_setNetworkCopied(JNIEnv *env, jclass cls, jboolean copied)
{
	gNetworkCopied = copied ? 1 : 0;
}
