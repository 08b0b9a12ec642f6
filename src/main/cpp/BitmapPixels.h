/*
 * Moves the pixels of an android.graphics.Bitmap to and from native memory through its
 * getPixels/setPixels methods. Pixels are non-premultiplied ARGB ints, one per pixel, rows packed.
 */
#ifndef BITMAP_PIXELS_H
#define BITMAP_PIXELS_H

#include <jni.h>
#include <stdint.h>

/* Reads the bitmap's size. Returns 0 on failure (null bitmap or a Java exception). */
int bitmapSize(JNIEnv *env, jobject bitmap, int *width, int *height);

/* Copies all width*height pixels into pixels. Returns 0 on failure. */
int bitmapGetPixels(JNIEnv *env, jobject bitmap, uint32_t *pixels, int width, int height);

/* Writes all width*height pixels into the bitmap, which must be mutable. Returns 0 on failure. */
int bitmapSetPixels(JNIEnv *env, jobject bitmap, const uint32_t *pixels, int width, int height);

#endif
