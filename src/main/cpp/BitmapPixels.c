#include "BitmapPixels.h"

/* Pixels cross JNI in strips of about this many, so the Java heap holds only a small int[]. */
#define STRIP_PIXELS (256 * 1024)

int bitmapSize(JNIEnv *env, jobject bitmap, int *width, int *height)
{
	if (bitmap == NULL)
		return 0;

	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	(*env)->DeleteLocalRef(env, cls);
	if (getWidth == NULL || getHeight == NULL)
		return 0;

	*width = (*env)->CallIntMethod(env, bitmap, getWidth);
	*height = (*env)->CallIntMethod(env, bitmap, getHeight);

	return !(*env)->ExceptionCheck(env) && *width > 0 && *height > 0;
}

/* Runs getPixels or setPixels over the whole bitmap, one strip of rows at a time. */
static int transferPixels(JNIEnv *env, jobject bitmap, uint32_t *pixels, int width, int height, int bSet)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID method = (*env)->GetMethodID(env, cls, bSet ? "setPixels" : "getPixels", "([IIIIIII)V");
	(*env)->DeleteLocalRef(env, cls);
	if (method == NULL)
		return 0;

	int rows = STRIP_PIXELS / width;
	if (rows < 1)
		rows = 1;
	if (rows > height)
		rows = height;

	jintArray strip = (*env)->NewIntArray(env, width * rows);
	if (strip == NULL)
		return 0;

	int ok = 1;
	for (int y = 0; y < height && ok; y += rows)
	{
		const int n = (height - y < rows) ? height - y : rows;
		jint *dst = (jint *)(pixels + (size_t)y * width);

		if (bSet)
		{
			(*env)->SetIntArrayRegion(env, strip, 0, width * n, dst);
			(*env)->CallVoidMethod(env, bitmap, method, strip, 0, width, 0, y, width, n);
			ok = !(*env)->ExceptionCheck(env);
		}
		else
		{
			(*env)->CallVoidMethod(env, bitmap, method, strip, 0, width, 0, y, width, n);
			ok = !(*env)->ExceptionCheck(env);
			if (ok)
				(*env)->GetIntArrayRegion(env, strip, 0, width * n, dst);
		}
	}

	(*env)->DeleteLocalRef(env, strip);
	return ok;
}

int bitmapGetPixels(JNIEnv *env, jobject bitmap, uint32_t *pixels, int width, int height)
{
	return transferPixels(env, bitmap, pixels, width, height, 0);
}

int bitmapSetPixels(JNIEnv *env, jobject bitmap, const uint32_t *pixels, int width, int height)
{
	return transferPixels(env, bitmap, (uint32_t *)pixels, width, height, 1);
}
