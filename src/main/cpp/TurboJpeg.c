/*
 * Natives of com.dordanor.Core.TurboJpeg over libturbojpeg: encodes a Bitmap to a JPEG file, and
 * opens a JPEG file to read its size and decode it into a Bitmap of that size.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <turbojpeg.h>

#include "BitmapPixels.h"

/* What mHandle points to while a file is open. */
typedef struct
{
	tjhandle decoder;
	unsigned char *data;
	unsigned long size;
	int width;
	int height;
} OpenJpeg;

/* The TurboJPEG pixel format whose bytes in memory match a native uint32_t 0xAARRGGBB. */
static int argbPixelFormat(void)
{
	const uint32_t probe = 1;
	return *(const unsigned char *)&probe == 1 ? TJPF_BGRA : TJPF_ARGB;
}

static jfieldID handleField(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID field = (*env)->GetFieldID(env, cls, "mHandle", "J");
	(*env)->DeleteLocalRef(env, cls);
	return field;
}

static void closeJpeg(OpenJpeg *jpeg)
{
	if (jpeg == NULL)
		return;
	if (jpeg->decoder != NULL)
		tjDestroy(jpeg->decoder);
	free(jpeg->data);
	free(jpeg);
}

static unsigned char *readFile(const char *path, unsigned long *size)
{
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return NULL;

	unsigned char *data = NULL;
	long length = -1;
	if (fseek(f, 0, SEEK_END) == 0 && (length = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0)
	{
		data = malloc((size_t)length);
		if (data != NULL && fread(data, 1, (size_t)length, f) != (size_t)length)
		{
			free(data);
			data = NULL;
		}
	}
	fclose(f);

	*size = (unsigned long)length;
	return data;
}

/* Writes the bitmap as a JPEG of the given quality (1..100). Returns false on any failure. */
JNIEXPORT jboolean JNICALL Java_com_dordanor_Core_TurboJpeg_encodeFile(JNIEnv *env, jclass cls, jobject bitmap, jstring filePath, jint quality)
{
	int width, height;
	if (filePath == NULL || !bitmapSize(env, bitmap, &width, &height))
		return JNI_FALSE;

	uint32_t *pixels = malloc((size_t)width * height * sizeof(uint32_t));
	if (pixels == NULL)
		return JNI_FALSE;
	if (!bitmapGetPixels(env, bitmap, pixels, width, height))
	{
		free(pixels);
		return JNI_FALSE;
	}

	if (quality < 1)
		quality = 1;
	if (quality > 100)
		quality = 100;

	int ok = 0;
	unsigned char *jpeg = NULL;
	unsigned long jpegSize = 0;
	tjhandle encoder = tjInitCompress();
	if (encoder != NULL)
	{
		ok = tjCompress2(encoder, (const unsigned char *)pixels, width, width * 4, height, argbPixelFormat(),
			&jpeg, &jpegSize, TJSAMP_420, quality, TJFLAG_ACCURATEDCT) == 0;
		tjDestroy(encoder);
	}
	free(pixels);

	if (ok)
	{
		const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
		FILE *f = path != NULL ? fopen(path, "wb") : NULL;
		ok = f != NULL && fwrite(jpeg, 1, jpegSize, f) == jpegSize;
		if (f != NULL)
			ok = (fclose(f) == 0) && ok;
		if (!ok && f != NULL)
			remove(path);
		if (path != NULL)
			(*env)->ReleaseStringUTFChars(env, filePath, path);
	}
	tjFree(jpeg);

	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Reads the file and its JPEG header, setting mHandle, mWidth and mHeight. A file already open is
 * closed first. */
JNIEXPORT jboolean JNICALL Java_com_dordanor_Core_TurboJpeg_open(JNIEnv *env, jobject thiz, jstring filePath)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID handle = (*env)->GetFieldID(env, cls, "mHandle", "J");
	jfieldID widthField = (*env)->GetFieldID(env, cls, "mWidth", "I");
	jfieldID heightField = (*env)->GetFieldID(env, cls, "mHeight", "I");
	(*env)->DeleteLocalRef(env, cls);
	if (handle == NULL || widthField == NULL || heightField == NULL || filePath == NULL)
		return JNI_FALSE;

	closeJpeg((OpenJpeg *)(intptr_t)(*env)->GetLongField(env, thiz, handle));
	(*env)->SetLongField(env, thiz, handle, 0);

	OpenJpeg *jpeg = calloc(1, sizeof(OpenJpeg));
	if (jpeg == NULL)
		return JNI_FALSE;

	const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
	if (path != NULL)
	{
		jpeg->data = readFile(path, &jpeg->size);
		(*env)->ReleaseStringUTFChars(env, filePath, path);
	}

	int subsampling, colorspace;
	if (jpeg->data == NULL || (jpeg->decoder = tjInitDecompress()) == NULL
		|| tjDecompressHeader3(jpeg->decoder, jpeg->data, jpeg->size, &jpeg->width, &jpeg->height, &subsampling, &colorspace) != 0
		|| jpeg->width <= 0 || jpeg->height <= 0)
	{
		closeJpeg(jpeg);
		return JNI_FALSE;
	}

	(*env)->SetIntField(env, thiz, widthField, jpeg->width);
	(*env)->SetIntField(env, thiz, heightField, jpeg->height);
	(*env)->SetLongField(env, thiz, handle, (jlong)(intptr_t)jpeg);

	return JNI_TRUE;
}

/* Decodes the open file into the bitmap, which must be mutable and of the file's size. */
JNIEXPORT jboolean JNICALL Java_com_dordanor_Core_TurboJpeg_decodeNative(JNIEnv *env, jobject thiz, jobject bitmap)
{
	jfieldID handle = handleField(env, thiz);
	OpenJpeg *jpeg = handle != NULL ? (OpenJpeg *)(intptr_t)(*env)->GetLongField(env, thiz, handle) : NULL;
	int width, height;
	if (jpeg == NULL || !bitmapSize(env, bitmap, &width, &height) || width != jpeg->width || height != jpeg->height)
		return JNI_FALSE;

	uint32_t *pixels = malloc((size_t)width * height * sizeof(uint32_t));
	if (pixels == NULL)
		return JNI_FALSE;

	/* Damaged data past the header still decodes as far as it goes (a warning, not an error). */
	int ok = tjDecompress2(jpeg->decoder, jpeg->data, jpeg->size, (unsigned char *)pixels, width, width * 4, height,
		argbPixelFormat(), TJFLAG_ACCURATEDCT) == 0 || tjGetErrorCode(jpeg->decoder) == TJERR_WARNING;
	if (ok)
	{
		const size_t count = (size_t)width * height;
		for (size_t i = 0; i < count; i++)
			pixels[i] |= 0xff000000u;
		ok = bitmapSetPixels(env, bitmap, pixels, width, height);
	}
	free(pixels);

	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dordanor_Core_TurboJpeg_close(JNIEnv *env, jobject thiz)
{
	jfieldID handle = handleField(env, thiz);
	if (handle == NULL)
		return;

	closeJpeg((OpenJpeg *)(intptr_t)(*env)->GetLongField(env, thiz, handle));
	(*env)->SetLongField(env, thiz, handle, 0);
}
