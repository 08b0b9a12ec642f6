/*
 * Natives of com.dordanor.Core.ColorAdjuster: locks a bitmap's pixels in native memory, computes
 * the automatic corrections from them and applies the adjuster's public fields to them.
 *
 * Field meanings (all doubles, neutral value in brackets):
 *   AutoLevel [0]       strength, 0..1, of the automatic exposure and contrast below
 *   AutoContrast [0]    automatic contrast, filled from the histogram (see Contrast)
 *   AutoBrightness [0]  automatic brightness, filled from the histogram (see Brightness)
 *   AutoTintLevel [0]   strength, 0..1, of the colour-cast correction
 *   AutoTint            the shot's colour cast, r/g/b in 0..1 units; all zero means "estimate it"
 *   RangeStart [0], RangeEnd [1]  input levels mapped to 0 and 1
 *   Contrast [0]        -1..1, slope 1 + Contrast around mid grey
 *   Brightness [0]      -1..1, added to every channel
 *   Gamma [1]           output = input ^ (1 / Gamma)
 *   Shadows [0], Highlights [0]  -1..1, lift (or lower) the dark and the bright tones
 *   Saturation [1]      0 is grey, 1 unchanged, above 1 more colourful
 *   Vibrance [0]        -1..1, saturation change weighted towards the less saturated pixels
 *   WhiteBalance [0]    -1..1, negative cooler (bluer), positive warmer (redder)
 *   Tint [0]            -1..1, negative greener, positive more magenta
 *   CurvesControlPoints_2, CurvesControlPointsRGB[3]  master and per-channel tone curves through
 *                       (x, y) points in 0..1; with fewer than two points a curve changes nothing
 *   OffsetRed/Green/Blue [0]  -1..1, added to one channel
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "BitmapPixels.h"

#define MAX_CURVES_CONTROL_POINTS 16

/* The preview of a film negative inverts red and green against 255 and blue against 205. */
#define NEGATIVE_BLUE_BASE (205.0 / 255.0)

/* Limits of the colour-cast correction gain per channel. */
#define MIN_TINT_GAIN 0.85
#define MAX_TINT_GAIN 1.18

/* Limit of the automatic contrast stretch. */
#define MAX_AUTO_GAIN 3.0

typedef struct
{
	jobject bitmap;
	int width;
	int height;
	uint32_t *pixels;
} LockedBitmap;

typedef struct
{
	int count;
	double x[MAX_CURVES_CONTROL_POINTS];
	double y[MAX_CURVES_CONTROL_POINTS];
	double slope[MAX_CURVES_CONTROL_POINTS];
} Curve;

typedef struct
{
	double autoContrast, autoBrightness, autoLevel, autoTintLevel;
	double autoTint[3];
	double vibrance, contrast, brightness, rangeStart, rangeEnd, gamma;
	double highlights, shadows, saturation, whiteBalance, tint;
	double offset[3];
	Curve master;
	Curve channel[3];
} Settings;

/* Field ids, looked up once by _setupNative while the class initializes. */
static struct
{
	jfieldID autoContrast, autoBrightness, autoLevel, autoTintLevel, autoTint;
	jfieldID vibrance, contrast, brightness, rangeStart, rangeEnd, gamma;
	jfieldID highlights, shadows, saturation, whiteBalance, tint;
	jfieldID offsetRed, offsetGreen, offsetBlue;
	jfieldID curves, curvesRGB;
	jfieldID curveSize, curvePoints;
	jfieldID pointX, pointY;
	jfieldID colorR, colorG, colorB;
} gFields;

/* The network file's path while loaded, and whether the app reported its copy from assets. */
static char *gNetworkPath = NULL;
static int gNetworkCopied = 0;

static double clamp01(double v)
{
	return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
}

static double luma(double r, double g, double b)
{
	return 0.299 * r + 0.587 * g + 0.114 * b;
}

JNIEXPORT void JNICALL Java_com_dordanor_Core_ColorAdjuster__1setupNative(JNIEnv *env, jclass cls)
{
	const char *D = "D";
	jclass pointCls = (*env)->FindClass(env, "com/dordanor/Core/ColorAdjuster$Point");
	if (pointCls == NULL)
		return;
	jclass colorCls = (*env)->FindClass(env, "com/dordanor/Core/ColorAdjuster$RGBAColor");
	if (colorCls == NULL)
		return;
	jclass curveCls = (*env)->FindClass(env, "com/dordanor/Core/ColorAdjuster$CurvesControlPoints");
	if (curveCls == NULL)
		return;

	/* A missing field leaves NoSuchFieldError pending, which fails the class initialization. */
	if (!(gFields.autoContrast = (*env)->GetFieldID(env, cls, "AutoContrast", D))) return;
	if (!(gFields.autoBrightness = (*env)->GetFieldID(env, cls, "AutoBrightness", D))) return;
	if (!(gFields.autoLevel = (*env)->GetFieldID(env, cls, "AutoLevel", D))) return;
	if (!(gFields.autoTintLevel = (*env)->GetFieldID(env, cls, "AutoTintLevel", D))) return;
	if (!(gFields.autoTint = (*env)->GetFieldID(env, cls, "AutoTint", "Lcom/dordanor/Core/ColorAdjuster$RGBAColor;"))) return;
	if (!(gFields.vibrance = (*env)->GetFieldID(env, cls, "Vibrance", D))) return;
	if (!(gFields.contrast = (*env)->GetFieldID(env, cls, "Contrast", D))) return;
	if (!(gFields.brightness = (*env)->GetFieldID(env, cls, "Brightness", D))) return;
	if (!(gFields.rangeStart = (*env)->GetFieldID(env, cls, "RangeStart", D))) return;
	if (!(gFields.rangeEnd = (*env)->GetFieldID(env, cls, "RangeEnd", D))) return;
	if (!(gFields.gamma = (*env)->GetFieldID(env, cls, "Gamma", D))) return;
	if (!(gFields.highlights = (*env)->GetFieldID(env, cls, "Highlights", D))) return;
	if (!(gFields.shadows = (*env)->GetFieldID(env, cls, "Shadows", D))) return;
	if (!(gFields.saturation = (*env)->GetFieldID(env, cls, "Saturation", D))) return;
	if (!(gFields.whiteBalance = (*env)->GetFieldID(env, cls, "WhiteBalance", D))) return;
	if (!(gFields.tint = (*env)->GetFieldID(env, cls, "Tint", D))) return;
	if (!(gFields.offsetRed = (*env)->GetFieldID(env, cls, "OffsetRed", D))) return;
	if (!(gFields.offsetGreen = (*env)->GetFieldID(env, cls, "OffsetGreen", D))) return;
	if (!(gFields.offsetBlue = (*env)->GetFieldID(env, cls, "OffsetBlue", D))) return;
	if (!(gFields.curves = (*env)->GetFieldID(env, cls, "CurvesControlPoints_2", "Lcom/dordanor/Core/ColorAdjuster$CurvesControlPoints;"))) return;
	if (!(gFields.curvesRGB = (*env)->GetFieldID(env, cls, "CurvesControlPointsRGB", "[Lcom/dordanor/Core/ColorAdjuster$CurvesControlPoints;"))) return;
	if (!(gFields.curveSize = (*env)->GetFieldID(env, curveCls, "mSize", "I"))) return;
	if (!(gFields.curvePoints = (*env)->GetFieldID(env, curveCls, "mPoints", "[Lcom/dordanor/Core/ColorAdjuster$Point;"))) return;
	if (!(gFields.pointX = (*env)->GetFieldID(env, pointCls, "x", D))) return;
	if (!(gFields.pointY = (*env)->GetFieldID(env, pointCls, "y", D))) return;
	if (!(gFields.colorR = (*env)->GetFieldID(env, colorCls, "r", D))) return;
	if (!(gFields.colorG = (*env)->GetFieldID(env, colorCls, "g", D))) return;
	if (!(gFields.colorB = (*env)->GetFieldID(env, colorCls, "b", D))) return;

	(*env)->DeleteLocalRef(env, pointCls);
	(*env)->DeleteLocalRef(env, colorCls);
	(*env)->DeleteLocalRef(env, curveCls);
}

JNIEXPORT jint JNICALL Java_com_dordanor_Core_ColorAdjuster_getMaxCurvesControlPoints(JNIEnv *env, jclass cls)
{
	return MAX_CURVES_CONTROL_POINTS;
}

/*
 * The automatic tint has no trained network here: the cast is measured from the pixels. Loading
 * only checks that the network file is readable and keeps its path.
 */
JNIEXPORT jboolean JNICALL Java_com_dordanor_Core_ColorAdjuster_loadNetwork(JNIEnv *env, jclass cls, jstring networkPath)
{
	if (networkPath == NULL)
		return JNI_FALSE;

	const char *path = (*env)->GetStringUTFChars(env, networkPath, NULL);
	if (path == NULL)
		return JNI_FALSE;

	const int readable = access(path, R_OK) == 0;
	if (readable)
	{
		free(gNetworkPath);
		gNetworkPath = strdup(path);
	}
	(*env)->ReleaseStringUTFChars(env, networkPath, path);

	return readable ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dordanor_Core_ColorAdjuster_unloadNetwork(JNIEnv *env, jclass cls)
{
	free(gNetworkPath);
	gNetworkPath = NULL;
}

JNIEXPORT void JNICALL Java_com_dordanor_Core_ColorAdjuster_setNetworkCopied(JNIEnv *env, jclass cls, jboolean copied)
{
	gNetworkCopied = copied ? 1 : 0;
}

static void resetCurve(JNIEnv *env, jobject curve)
{
	if (curve != NULL)
		(*env)->SetIntField(env, curve, gFields.curveSize, 0);
}

/* Sets every adjustment to its neutral value. AutoTint, the shot's colour cast, is kept. */
JNIEXPORT void JNICALL Java_com_dordanor_Core_ColorAdjuster_reset(JNIEnv *env, jobject thiz)
{
	(*env)->SetDoubleField(env, thiz, gFields.autoContrast, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.autoBrightness, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.autoLevel, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.autoTintLevel, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.vibrance, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.contrast, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.brightness, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.rangeStart, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.rangeEnd, 1.0);
	(*env)->SetDoubleField(env, thiz, gFields.gamma, 1.0);
	(*env)->SetDoubleField(env, thiz, gFields.highlights, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.shadows, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.saturation, 1.0);
	(*env)->SetDoubleField(env, thiz, gFields.whiteBalance, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.tint, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.offsetRed, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.offsetGreen, 0.0);
	(*env)->SetDoubleField(env, thiz, gFields.offsetBlue, 0.0);

	jobject curve = (*env)->GetObjectField(env, thiz, gFields.curves);
	resetCurve(env, curve);
	(*env)->DeleteLocalRef(env, curve);

	jobjectArray curvesRGB = (*env)->GetObjectField(env, thiz, gFields.curvesRGB);
	if (curvesRGB != NULL)
	{
		const jsize n = (*env)->GetArrayLength(env, curvesRGB);
		for (jsize i = 0; i < n; i++)
		{
			curve = (*env)->GetObjectArrayElement(env, curvesRGB, i);
			resetCurve(env, curve);
			(*env)->DeleteLocalRef(env, curve);
		}
		(*env)->DeleteLocalRef(env, curvesRGB);
	}
}

JNIEXPORT jlong JNICALL Java_com_dordanor_Core_ColorAdjuster_lockBitmap(JNIEnv *env, jobject thiz, jobject bitmap)
{
	int width, height;
	if (!bitmapSize(env, bitmap, &width, &height))
		return 0;

	LockedBitmap *locked = calloc(1, sizeof(LockedBitmap));
	if (locked == NULL)
		return 0;

	locked->width = width;
	locked->height = height;
	locked->pixels = malloc((size_t)width * height * sizeof(uint32_t));
	if (locked->pixels == NULL || !bitmapGetPixels(env, bitmap, locked->pixels, width, height))
	{
		free(locked->pixels);
		free(locked);
		return 0;
	}
	locked->bitmap = (*env)->NewGlobalRef(env, bitmap);

	return (jlong)(intptr_t)locked;
}

JNIEXPORT jboolean JNICALL Java_com_dordanor_Core_ColorAdjuster_unlockBitmap(JNIEnv *env, jobject thiz, jlong nativeInstance)
{
	LockedBitmap *locked = (LockedBitmap *)(intptr_t)nativeInstance;
	if (locked == NULL)
		return JNI_FALSE;

	const int ok = bitmapSetPixels(env, locked->bitmap, locked->pixels, locked->width, locked->height);

	(*env)->DeleteGlobalRef(env, locked->bitmap);
	free(locked->pixels);
	free(locked);

	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Luminance histogram (256 bins) of the pixels after the per-channel maps in lut (256 entries
 * per channel, values 0..1). */
static void lumaHistogram(const LockedBitmap *locked, const double lut[3][256], uint32_t hist[256])
{
	memset(hist, 0, 256 * sizeof(uint32_t));
	const size_t count = (size_t)locked->width * locked->height;
	for (size_t i = 0; i < count; i++)
	{
		const uint32_t p = locked->pixels[i];
		const double l = luma(lut[0][(p >> 16) & 0xff], lut[1][(p >> 8) & 0xff], lut[2][p & 0xff]);
		hist[(int)(clamp01(l) * 255.0 + 0.5)]++;
	}
}

/*
 * Automatic exposure and contrast: the darkest and brightest 0.5% of the pixels are clipped and
 * the rest stretched over the full range. As a contrast c and brightness b applied as
 * (v - 0.5) * (1 + c) + 0.5 + b, the stretch (v - lo) / (hi - lo) is c = gain - 1 and
 * b = gain * (0.5 - (lo + hi) / 2). A flat histogram gives no correction.
 */
static void autoExposureAndContrast(const uint32_t hist[256], double *contrast, double *brightness)
{
	uint64_t total = 0;
	for (int i = 0; i < 256; i++)
		total += hist[i];

	*contrast = 0.0;
	*brightness = 0.0;
	if (total == 0)
		return;

	const uint64_t clip = total / 200;
	uint64_t sum = 0;
	int lo = 0;
	while (lo < 255 && sum + hist[lo] <= clip)
		sum += hist[lo++];

	sum = 0;
	int hi = 255;
	while (hi > 0 && sum + hist[hi] <= clip)
		sum += hist[hi--];

	if (hi - lo < 4)
		return;

	double gain = 255.0 / (hi - lo);
	if (gain > MAX_AUTO_GAIN)
		gain = MAX_AUTO_GAIN;

	*contrast = gain - 1.0;
	*brightness = gain * (0.5 - (lo + hi) / 510.0);
}

JNIEXPORT jboolean JNICALL Java_com_dordanor_Core_ColorAdjuster_calcAutoExposureAndContrast(JNIEnv *env, jobject thiz, jlong nativeInstance)
{
	const LockedBitmap *locked = (const LockedBitmap *)(intptr_t)nativeInstance;
	if (locked == NULL)
		return JNI_FALSE;

	double identity[3][256];
	for (int v = 0; v < 256; v++)
		identity[0][v] = identity[1][v] = identity[2][v] = v / 255.0;

	uint32_t hist[256];
	lumaHistogram(locked, (const double (*)[256])identity, hist);

	double contrast, brightness;
	autoExposureAndContrast(hist, &contrast, &brightness);
	(*env)->SetDoubleField(env, thiz, gFields.autoContrast, contrast);
	(*env)->SetDoubleField(env, thiz, gFields.autoBrightness, brightness);

	return JNI_TRUE;
}

/* Reads the points of a CurvesControlPoints, sorted by x, and prepares a monotone cubic
 * (Fritsch-Carlson) through them. */
static void readCurve(JNIEnv *env, jobject curveObj, Curve *curve)
{
	curve->count = 0;
	if (curveObj == NULL)
		return;

	int size = (*env)->GetIntField(env, curveObj, gFields.curveSize);
	jobjectArray points = (*env)->GetObjectField(env, curveObj, gFields.curvePoints);
	if (points == NULL)
		return;

	const jsize capacity = (*env)->GetArrayLength(env, points);
	if (size > capacity)
		size = capacity;
	if (size > MAX_CURVES_CONTROL_POINTS)
		size = MAX_CURVES_CONTROL_POINTS;

	for (int i = 0; i < size; i++)
	{
		jobject point = (*env)->GetObjectArrayElement(env, points, i);
		if (point == NULL)
			continue;

		double x = (*env)->GetDoubleField(env, point, gFields.pointX);
		double y = (*env)->GetDoubleField(env, point, gFields.pointY);
		(*env)->DeleteLocalRef(env, point);

		/* Insertion sort by x; a point on an existing x replaces it. */
		int j = curve->count;
		while (j > 0 && curve->x[j - 1] > x)
			j--;
		if (j > 0 && curve->x[j - 1] == x)
		{
			curve->y[j - 1] = y;
			continue;
		}
		memmove(&curve->x[j + 1], &curve->x[j], (curve->count - j) * sizeof(double));
		memmove(&curve->y[j + 1], &curve->y[j], (curve->count - j) * sizeof(double));
		curve->x[j] = x;
		curve->y[j] = y;
		curve->count++;
	}
	(*env)->DeleteLocalRef(env, points);

	const int n = curve->count;
	if (n < 2)
		return;

	double delta[MAX_CURVES_CONTROL_POINTS];
	for (int i = 0; i < n - 1; i++)
		delta[i] = (curve->y[i + 1] - curve->y[i]) / (curve->x[i + 1] - curve->x[i]);

	curve->slope[0] = delta[0];
	curve->slope[n - 1] = delta[n - 2];
	for (int i = 1; i < n - 1; i++)
		curve->slope[i] = (delta[i - 1] * delta[i] <= 0.0) ? 0.0 : (delta[i - 1] + delta[i]) / 2.0;

	for (int i = 0; i < n - 1; i++)
	{
		if (delta[i] == 0.0)
		{
			curve->slope[i] = curve->slope[i + 1] = 0.0;
			continue;
		}
		const double a = curve->slope[i] / delta[i];
		const double b = curve->slope[i + 1] / delta[i];
		const double s = a * a + b * b;
		if (s > 9.0)
		{
			const double t = 3.0 / sqrt(s);
			curve->slope[i] = t * a * delta[i];
			curve->slope[i + 1] = t * b * delta[i];
		}
	}
}

static double evalCurve(const Curve *curve, double v)
{
	const int n = curve->count;
	if (n < 2)
		return v;
	if (v <= curve->x[0])
		return curve->y[0];
	if (v >= curve->x[n - 1])
		return curve->y[n - 1];

	int i = 0;
	while (v > curve->x[i + 1])
		i++;

	const double h = curve->x[i + 1] - curve->x[i];
	const double t = (v - curve->x[i]) / h;
	const double t2 = t * t, t3 = t2 * t;

	return (2 * t3 - 3 * t2 + 1) * curve->y[i] + (t3 - 2 * t2 + t) * h * curve->slope[i]
		+ (-2 * t3 + 3 * t2) * curve->y[i + 1] + (t3 - t2) * h * curve->slope[i + 1];
}

static void readSettings(JNIEnv *env, jobject thiz, Settings *s)
{
	s->autoContrast = (*env)->GetDoubleField(env, thiz, gFields.autoContrast);
	s->autoBrightness = (*env)->GetDoubleField(env, thiz, gFields.autoBrightness);
	s->autoLevel = (*env)->GetDoubleField(env, thiz, gFields.autoLevel);
	s->autoTintLevel = (*env)->GetDoubleField(env, thiz, gFields.autoTintLevel);
	s->vibrance = (*env)->GetDoubleField(env, thiz, gFields.vibrance);
	s->contrast = (*env)->GetDoubleField(env, thiz, gFields.contrast);
	s->brightness = (*env)->GetDoubleField(env, thiz, gFields.brightness);
	s->rangeStart = (*env)->GetDoubleField(env, thiz, gFields.rangeStart);
	s->rangeEnd = (*env)->GetDoubleField(env, thiz, gFields.rangeEnd);
	s->gamma = (*env)->GetDoubleField(env, thiz, gFields.gamma);
	s->highlights = (*env)->GetDoubleField(env, thiz, gFields.highlights);
	s->shadows = (*env)->GetDoubleField(env, thiz, gFields.shadows);
	s->saturation = (*env)->GetDoubleField(env, thiz, gFields.saturation);
	s->whiteBalance = (*env)->GetDoubleField(env, thiz, gFields.whiteBalance);
	s->tint = (*env)->GetDoubleField(env, thiz, gFields.tint);
	s->offset[0] = (*env)->GetDoubleField(env, thiz, gFields.offsetRed);
	s->offset[1] = (*env)->GetDoubleField(env, thiz, gFields.offsetGreen);
	s->offset[2] = (*env)->GetDoubleField(env, thiz, gFields.offsetBlue);

	s->autoTint[0] = s->autoTint[1] = s->autoTint[2] = 0.0;
	jobject autoTint = (*env)->GetObjectField(env, thiz, gFields.autoTint);
	if (autoTint != NULL)
	{
		s->autoTint[0] = (*env)->GetDoubleField(env, autoTint, gFields.colorR);
		s->autoTint[1] = (*env)->GetDoubleField(env, autoTint, gFields.colorG);
		s->autoTint[2] = (*env)->GetDoubleField(env, autoTint, gFields.colorB);
		(*env)->DeleteLocalRef(env, autoTint);
	}

	jobject curve = (*env)->GetObjectField(env, thiz, gFields.curves);
	readCurve(env, curve, &s->master);
	(*env)->DeleteLocalRef(env, curve);

	for (int c = 0; c < 3; c++)
		s->channel[c].count = 0;
	jobjectArray curvesRGB = (*env)->GetObjectField(env, thiz, gFields.curvesRGB);
	if (curvesRGB != NULL)
	{
		const jsize n = (*env)->GetArrayLength(env, curvesRGB);
		for (int c = 0; c < 3 && c < n; c++)
		{
			curve = (*env)->GetObjectArrayElement(env, curvesRGB, c);
			readCurve(env, curve, &s->channel[c]);
			(*env)->DeleteLocalRef(env, curve);
		}
		(*env)->DeleteLocalRef(env, curvesRGB);
	}
}

/*
 * Gains that remove the colour cast, at the given strength. The cast is the shot's AutoTint when
 * one is set. Else it is measured on the pixels most likely grey in the scene: the least colourful
 * fifth of the mid tones, whose mean colour should be neutral.
 */
static void tintGains(const LockedBitmap *locked, const double lut[3][256], const Settings *s, double gains[3])
{
	gains[0] = gains[1] = gains[2] = 1.0;
	if (s->autoTintLevel <= 0.0)
		return;

	/* Pass 1: the chroma (max - min, in 1/255 steps) below which a fifth of the mid tones lie. */
	uint32_t hist[256];
	memset(hist, 0, sizeof(hist));
	uint64_t total = 0;
	const size_t count = (size_t)locked->width * locked->height;
	for (size_t i = 0; i < count; i++)
	{
		const uint32_t p = locked->pixels[i];
		const double r = lut[0][(p >> 16) & 0xff], g = lut[1][(p >> 8) & 0xff], b = lut[2][p & 0xff];
		const double l = luma(r, g, b);
		if (l < 0.1 || l > 0.9)
			continue;
		hist[(int)((fmax(r, fmax(g, b)) - fmin(r, fmin(g, b))) * 255.0 + 0.5)]++;
		total++;
	}
	if (total == 0)
		return;

	int limit = 0;
	for (uint64_t sum = hist[0]; limit < 255 && sum < total / 5; sum += hist[++limit])
		;

	/* Pass 2: the mean colour of those pixels. */
	double sum[3] = { 0.0, 0.0, 0.0 };
	size_t n = 0;
	for (size_t i = 0; i < count; i++)
	{
		const uint32_t p = locked->pixels[i];
		const double r = lut[0][(p >> 16) & 0xff], g = lut[1][(p >> 8) & 0xff], b = lut[2][p & 0xff];
		const double l = luma(r, g, b);
		if (l < 0.1 || l > 0.9 || (int)((fmax(r, fmax(g, b)) - fmin(r, fmin(g, b))) * 255.0 + 0.5) > limit)
			continue;
		sum[0] += r;
		sum[1] += g;
		sum[2] += b;
		n++;
	}
	if (n == 0)
		return;

	const double mean[3] = { sum[0] / n, sum[1] / n, sum[2] / n };
	const double grey = (mean[0] + mean[1] + mean[2]) / 3.0;
	const int hasCast = s->autoTint[0] != 0.0 || s->autoTint[1] != 0.0 || s->autoTint[2] != 0.0;

	for (int c = 0; c < 3; c++)
	{
		const double cast = hasCast ? s->autoTint[c] : mean[c] - grey;
		if (grey + cast <= 0.0)
			continue;
		const double gain = 1.0 + s->autoTintLevel * (grey / (grey + cast) - 1.0);
		gains[c] = gain < MIN_TINT_GAIN ? MIN_TINT_GAIN : (gain > MAX_TINT_GAIN ? MAX_TINT_GAIN : gain);
	}
}

/* The tone adjustments of one channel, in order: input range, contrast and brightness, gamma,
 * shadows and highlights, master curve, channel curve, channel offset. */
static double toneMap(const Settings *s, int c, double contrast, double brightness, double v)
{
	const double range = s->rangeEnd - s->rangeStart;
	if (range > 1e-6)
		v = clamp01((v - s->rangeStart) / range);

	v = clamp01((v - 0.5) * (1.0 + contrast) + 0.5 + brightness);

	if (s->gamma > 0.0 && s->gamma != 1.0)
		v = pow(v, 1.0 / s->gamma);

	v += s->shadows * v * (1.0 - v) * (1.0 - v) + s->highlights * v * v * (1.0 - v);

	v = evalCurve(&s->master, clamp01(v));
	v = evalCurve(&s->channel[c], clamp01(v));

	return clamp01(v + s->offset[c]);
}

/*
 * Applies the adjustments to the locked pixels. With bApplyTint the result is tinted towards
 * argbColor by its alpha; without it, a non-zero argbColor marks the pixels as a film negative,
 * inverted first the way the camera preview shows negatives.
 */
JNIEXPORT jboolean JNICALL Java_com_dordanor_Core_ColorAdjuster_apply(JNIEnv *env, jobject thiz, jlong nativeInstance, jboolean bApplyTint, jint argbColor)
{
	LockedBitmap *locked = (LockedBitmap *)(intptr_t)nativeInstance;
	if (locked == NULL)
		return JNI_FALSE;

	Settings s;
	readSettings(env, thiz, &s);
	if ((*env)->ExceptionCheck(env))
		return JNI_FALSE;

	const int negative = !bApplyTint && argbColor != 0;

	/* Per-channel input maps: negative inversion, then the colour-cast and white balance gains. */
	double lut[3][256];
	for (int v = 0; v < 256; v++)
	{
		const double x = v / 255.0;
		lut[0][v] = negative ? 1.0 - x : x;
		lut[1][v] = negative ? 1.0 - x : x;
		lut[2][v] = negative ? clamp01(NEGATIVE_BLUE_BASE - x) : x;
	}

	double gains[3];
	tintGains(locked, (const double (*)[256])lut, &s, gains);
	gains[0] *= 1.0 + 0.5 * s.whiteBalance;
	gains[2] *= 1.0 - 0.5 * s.whiteBalance;
	gains[1] *= 1.0 - 0.5 * s.tint;
	for (int c = 0; c < 3; c++)
		for (int v = 0; v < 256; v++)
			lut[c][v] = clamp01(lut[c][v] * gains[c]);

	if (s.autoLevel > 0.0)
	{
		uint32_t hist[256];
		lumaHistogram(locked, (const double (*)[256])lut, hist);
		autoExposureAndContrast(hist, &s.autoContrast, &s.autoBrightness);
		(*env)->SetDoubleField(env, thiz, gFields.autoContrast, s.autoContrast);
		(*env)->SetDoubleField(env, thiz, gFields.autoBrightness, s.autoBrightness);
	}
	const double contrast = s.contrast + s.autoLevel * s.autoContrast;
	const double brightness = s.brightness + s.autoLevel * s.autoBrightness;

	for (int c = 0; c < 3; c++)
		for (int v = 0; v < 256; v++)
			lut[c][v] = toneMap(&s, c, contrast, brightness, lut[c][v]);

	const double tintAlpha = bApplyTint ? ((uint32_t)argbColor >> 24) / 255.0 : 0.0;
	const double tintColor[3] = { ((argbColor >> 16) & 0xff) / 255.0, ((argbColor >> 8) & 0xff) / 255.0, (argbColor & 0xff) / 255.0 };

	const size_t count = (size_t)locked->width * locked->height;
	for (size_t i = 0; i < count; i++)
	{
		const uint32_t p = locked->pixels[i];
		double rgb[3] = { lut[0][(p >> 16) & 0xff], lut[1][(p >> 8) & 0xff], lut[2][p & 0xff] };
		const double l = luma(rgb[0], rgb[1], rgb[2]);

		double factor = s.saturation;
		if (s.vibrance != 0.0)
		{
			const double maxc = fmax(rgb[0], fmax(rgb[1], rgb[2]));
			const double minc = fmin(rgb[0], fmin(rgb[1], rgb[2]));
			factor *= 1.0 + s.vibrance * (1.0 - (maxc - minc));
		}

		uint32_t out = p & 0xff000000u;
		for (int c = 0; c < 3; c++)
		{
			double v = l + (rgb[c] - l) * factor;
			if (tintAlpha > 0.0)
				v = v * (1.0 - tintAlpha + tintAlpha * tintColor[c]);
			out |= (uint32_t)(clamp01(v) * 255.0 + 0.5) << (16 - 8 * c);
		}
		locked->pixels[i] = out;
	}

	return JNI_TRUE;
}
