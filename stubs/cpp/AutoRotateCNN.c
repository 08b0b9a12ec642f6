/*
 * Stand-in for the trained orientation network behind com.dordanor.Core.AutoRotateCNN, which
 * can't be had: every photo is taken to be upright.
 */
#include <jni.h>
#include <unistd.h>

static int gNetworkCopied = 0;
static int gNetworkLoaded = 0;

/* There are no weights to read: loading checks that the network file is readable. */
JNIEXPORT jboolean JNICALL Java_com_dordanor_Core_AutoRotateCNN_loadNetwork(JNIEnv *env, jclass cls, jstring netfile)
{
	if (netfile == NULL)
		return JNI_FALSE;

	const char *path = (*env)->GetStringUTFChars(env, netfile, NULL);
	if (path == NULL)
		return JNI_FALSE;

	gNetworkLoaded = access(path, R_OK) == 0;
	(*env)->ReleaseStringUTFChars(env, netfile, path);

	return gNetworkLoaded ? JNI_TRUE : JNI_FALSE;
}

/* The clockwise angle, 0, 90, 180 or 270, that makes the photo upright: always 0 here. */
JNIEXPORT jint JNICALL Java_com_dordanor_Core_AutoRotateCNN_detectOrientation(JNIEnv *env, jclass cls, jobject img, jint disableHack)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_dordanor_Core_AutoRotateCNN_setNetworkCopied(JNIEnv *env, jclass cls, jboolean copied)
{
	gNetworkCopied = copied ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_dordanor_Core_AutoRotateCNN_unloadNetwork(JNIEnv *env, jclass cls)
{
	gNetworkLoaded = 0;
}
