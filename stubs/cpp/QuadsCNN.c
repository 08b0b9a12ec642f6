/*
 * Stand-in for the trained photo-detection network behind com.dordanor.Core.QuadsCNN, which can't
 * be had: it finds one photo per shot as the quad of what differs from the page's border colour.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "BitmapPixels.h"

/* Regions smaller than this fraction of the shot are not taken for a photo. */
#define MIN_REGION_FRACTION 0.005

typedef struct
{
	double x;
	double y;
} Point2;

static int gNetworkLoaded = 0;

JNIEXPORT void JNICALL Java_com_dordanor_Core_QuadsCNN_setupQSML(JNIEnv *env, jclass cls)
{
}

/* There are no weights to read: loading checks that the network file is readable. */
JNIEXPORT jboolean JNICALL Java_com_dordanor_Core_QuadsCNN_loadNetwork(JNIEnv *env, jclass cls, jstring filename)
{
	if (filename == NULL)
		return JNI_FALSE;

	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	if (path == NULL)
		return JNI_FALSE;

	gNetworkLoaded = access(path, R_OK) == 0;
	(*env)->ReleaseStringUTFChars(env, filename, path);

	return gNetworkLoaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dordanor_Core_QuadsCNN_unloadNetwork(JNIEnv *env, jclass cls)
{
	gNetworkLoaded = 0;
}

static int channel(uint32_t p, int c)
{
	return (int)((p >> (16 - 8 * c)) & 0xff);
}

/* Largest per-channel difference between a pixel and the border colour. */
static int colorDistance(uint32_t p, const int border[3])
{
	int d = 0;
	for (int c = 0; c < 3; c++)
	{
		const int dc = abs(channel(p, c) - border[c]);
		if (dc > d)
			d = dc;
	}
	return d;
}

static int inBorderBand(int x, int y, int width, int height, int band)
{
	return x < band || y < band || x >= width - band || y >= height - band;
}

/* Value below which the given fraction of a 256-bin histogram's count lies. */
static int percentile(const uint32_t hist[256], uint64_t total, double fraction)
{
	const uint64_t target = (uint64_t)(total * fraction);
	uint64_t sum = 0;
	for (int i = 0; i < 256; i++)
	{
		sum += hist[i];
		if (sum > target)
			return i;
	}
	return 255;
}

/*
 * Marks the pixels that differ from the page: the page colour is the median of a band along the
 * shot's edges, and the threshold sits above the spread of that band.
 */
static void differenceMask(const uint32_t *pixels, int width, int height, uint8_t *mask)
{
	const int band = (width < height ? width : height) / 50 + 2;

	uint32_t hist[3][256];
	memset(hist, 0, sizeof(hist));
	uint64_t total = 0;
	for (int y = 0; y < height; y++)
		for (int x = 0; x < width; x++)
		{
			if (!inBorderBand(x, y, width, height, band))
			{
				x = width - band - 1;
				continue;
			}
			const uint32_t p = pixels[(size_t)y * width + x];
			for (int c = 0; c < 3; c++)
				hist[c][channel(p, c)]++;
			total++;
		}

	int border[3];
	for (int c = 0; c < 3; c++)
		border[c] = percentile(hist[c], total, 0.5);

	uint32_t spread[256];
	memset(spread, 0, sizeof(spread));
	for (int y = 0; y < height; y++)
		for (int x = 0; x < width; x++)
		{
			if (!inBorderBand(x, y, width, height, band))
			{
				x = width - band - 1;
				continue;
			}
			spread[colorDistance(pixels[(size_t)y * width + x], border)]++;
		}

	int threshold = percentile(spread, total, 0.9) + 24;
	if (threshold < 40)
		threshold = 40;
	if (threshold > 160)
		threshold = 160;

	const size_t count = (size_t)width * height;
	for (size_t i = 0; i < count; i++)
		mask[i] = colorDistance(pixels[i], border) > threshold;
}

/* Closes gaps of up to 2 * radius pixels in the mask (dilation, then erosion) with box sums. */
static void closeMask(uint8_t *mask, int width, int height, int radius)
{
	const int w1 = width + 1;
	uint32_t *sums = malloc((size_t)w1 * (height + 1) * sizeof(uint32_t));
	if (sums == NULL)
		return;

	for (int pass = 0; pass < 2; pass++)
	{
		memset(sums, 0, (size_t)w1 * sizeof(uint32_t));
		for (int y = 0; y < height; y++)
		{
			uint32_t row = 0;
			sums[(size_t)(y + 1) * w1] = 0;
			for (int x = 0; x < width; x++)
			{
				row += mask[(size_t)y * width + x];
				sums[(size_t)(y + 1) * w1 + x + 1] = sums[(size_t)y * w1 + x + 1] + row;
			}
		}

		for (int y = 0; y < height; y++)
		{
			const int y0 = y - radius < 0 ? 0 : y - radius;
			const int y1 = y + radius + 1 > height ? height : y + radius + 1;
			for (int x = 0; x < width; x++)
			{
				const int x0 = x - radius < 0 ? 0 : x - radius;
				const int x1 = x + radius + 1 > width ? width : x + radius + 1;
				const uint32_t sum = sums[(size_t)y1 * w1 + x1] - sums[(size_t)y0 * w1 + x1]
					- sums[(size_t)y1 * w1 + x0] + sums[(size_t)y0 * w1 + x0];
				const uint32_t area = (uint32_t)(x1 - x0) * (y1 - y0);
				mask[(size_t)y * width + x] = pass == 0 ? sum > 0 : sum == area;
			}
		}
	}

	free(sums);
}

/*
 * Labels the 8-connected regions of the mask and keeps only the largest in it. Returns its size
 * in pixels.
 */
static size_t keepLargestRegion(uint8_t *mask, int width, int height)
{
	const size_t count = (size_t)width * height;
	int32_t *labels = calloc(count, sizeof(int32_t));
	int32_t *stack = malloc(count * sizeof(int32_t));
	if (labels == NULL || stack == NULL)
	{
		free(labels);
		free(stack);
		return 0;
	}

	int32_t label = 0, bestLabel = 0;
	size_t bestSize = 0;
	for (size_t start = 0; start < count; start++)
	{
		if (!mask[start] || labels[start] != 0)
			continue;

		label++;
		size_t size = 0, top = 0;
		labels[start] = label;
		stack[top++] = (int32_t)start;
		while (top > 0)
		{
			const int32_t i = stack[--top];
			const int x = i % width, y = i / width;
			size++;
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++)
				{
					const int nx = x + dx, ny = y + dy;
					if (nx < 0 || ny < 0 || nx >= width || ny >= height)
						continue;
					const int32_t n = ny * width + nx;
					if (mask[n] && labels[n] == 0)
					{
						labels[n] = label;
						stack[top++] = n;
					}
				}
		}

		if (size > bestSize)
		{
			bestSize = size;
			bestLabel = label;
		}
	}

	for (size_t i = 0; i < count; i++)
		mask[i] = labels[i] == bestLabel && bestLabel != 0;

	free(labels);
	free(stack);
	return bestSize;
}

static double cross(Point2 o, Point2 a, Point2 b)
{
	return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
}

static int comparePoints(const void *a, const void *b)
{
	const Point2 *p = a, *q = b;
	if (p->x != q->x)
		return p->x < q->x ? -1 : 1;
	return p->y < q->y ? -1 : (p->y > q->y ? 1 : 0);
}

/* Convex hull (monotone chain) of the points, counter-clockwise, written over hull. Returns its
 * size. */
static int convexHull(Point2 *points, int n, Point2 *hull)
{
	qsort(points, (size_t)n, sizeof(Point2), comparePoints);

	int k = 0;
	for (int i = 0; i < n; i++)
	{
		while (k >= 2 && cross(hull[k - 2], hull[k - 1], points[i]) <= 0)
			k--;
		hull[k++] = points[i];
	}
	for (int i = n - 2, lower = k + 1; i >= 0; i--)
	{
		while (k >= lower && cross(hull[k - 2], hull[k - 1], points[i]) <= 0)
			k--;
		hull[k++] = points[i];
	}
	return k > 1 ? k - 1 : k;
}

/*
 * The photo's four corners: the hull points nearest to the corners of the hull's minimum-area
 * bounding rectangle. For a photo seen straight or in perspective these are its own corners.
 */
static int photoCorners(const Point2 *hull, int n, Point2 corners[4])
{
	if (n < 3)
		return 0;

	double bestArea = INFINITY;
	Point2 rect[4];
	for (int i = 0; i < n; i++)
	{
		const Point2 a = hull[i], b = hull[(i + 1) % n];
		const double len = hypot(b.x - a.x, b.y - a.y);
		if (len == 0.0)
			continue;
		const double ux = (b.x - a.x) / len, uy = (b.y - a.y) / len;

		double minU = INFINITY, maxU = -INFINITY, minV = INFINITY, maxV = -INFINITY;
		for (int j = 0; j < n; j++)
		{
			const double u = hull[j].x * ux + hull[j].y * uy;
			const double v = -hull[j].x * uy + hull[j].y * ux;
			minU = fmin(minU, u);
			maxU = fmax(maxU, u);
			minV = fmin(minV, v);
			maxV = fmax(maxV, v);
		}

		const double area = (maxU - minU) * (maxV - minV);
		if (area < bestArea)
		{
			bestArea = area;
			const double us[4] = { minU, maxU, maxU, minU };
			const double vs[4] = { minV, minV, maxV, maxV };
			for (int k = 0; k < 4; k++)
			{
				rect[k].x = us[k] * ux - vs[k] * uy;
				rect[k].y = us[k] * uy + vs[k] * ux;
			}
		}
	}
	if (!(bestArea > 0.0))
		return 0;

	for (int k = 0; k < 4; k++)
	{
		double bestDist = INFINITY;
		for (int j = 0; j < n; j++)
		{
			const double d = hypot(hull[j].x - rect[k].x, hull[j].y - rect[k].y);
			if (d < bestDist)
			{
				bestDist = d;
				corners[k] = hull[j];
			}
		}
	}
	return 1;
}

/* Orders the corners top-left, top-right, bottom-right, bottom-left (y grows downwards). */
static void orderCorners(Point2 corners[4])
{
	double cx = 0.0, cy = 0.0;
	for (int k = 0; k < 4; k++)
	{
		cx += corners[k].x / 4.0;
		cy += corners[k].y / 4.0;
	}

	/* By angle around the centre: from -180 degrees, that is clockwise on screen. */
	for (int i = 1; i < 4; i++)
		for (int j = i; j > 0 && atan2(corners[j].y - cy, corners[j].x - cx) < atan2(corners[j - 1].y - cy, corners[j - 1].x - cx); j--)
		{
			const Point2 t = corners[j];
			corners[j] = corners[j - 1];
			corners[j - 1] = t;
		}

	int first = 0;
	for (int k = 1; k < 4; k++)
		if (corners[k].x + corners[k].y < corners[first].x + corners[first].y)
			first = k;

	Point2 ordered[4];
	for (int k = 0; k < 4; k++)
		ordered[k] = corners[(first + k) % 4];
	memcpy(corners, ordered, sizeof(ordered));
}

/* Finds the photo in the pixels. Returns 0 when nothing large enough differs from the page. */
static int findPhoto(const uint32_t *pixels, int width, int height, Point2 corners[4])
{
	const size_t count = (size_t)width * height;
	uint8_t *mask = malloc(count);
	if (mask == NULL)
		return 0;

	differenceMask(pixels, width, height, mask);
	closeMask(mask, width, height, (width > height ? width : height) / 250 + 1);
	const size_t size = keepLargestRegion(mask, width, height);

	int found = 0;
	if (size >= count * MIN_REGION_FRACTION)
	{
		/* The region's outline: the outer pixel corners of each row's leftmost and rightmost
		 * pixels. */
		Point2 *points = malloc((size_t)height * 4 * sizeof(Point2));
		Point2 *hull = malloc((size_t)height * 8 * sizeof(Point2));
		int n = 0;
		for (int y = 0; points != NULL && hull != NULL && y < height; y++)
		{
			const uint8_t *row = mask + (size_t)y * width;
			int left = 0, right = width - 1;
			while (left < width && !row[left])
				left++;
			if (left == width)
				continue;
			while (!row[right])
				right--;

			points[n++] = (Point2){ left, y };
			points[n++] = (Point2){ left, y + 1 };
			points[n++] = (Point2){ right + 1, y };
			points[n++] = (Point2){ right + 1, y + 1 };
		}

		if (points != NULL && hull != NULL)
			found = photoCorners(hull, convexHull(points, n, hull), corners);
		free(points);
		free(hull);
	}

	free(mask);
	if (found)
		orderCorners(corners);
	return found;
}

/*
 * Returns the photo found on the shot as Quad objects (at most one) with corners 1..4 = top-left,
 * top-right, bottom-right, bottom-left in the bitmap's pixels. The slide and negative flags make
 * no difference here.
 */
JNIEXPORT jobjectArray JNICALL Java_com_dordanor_Core_QuadsCNN_detectQuads(JNIEnv *env, jclass cls, jobject bitmap, jint targetMMPX, jint minContoursSidePixels)
{
	jclass quadCls = (*env)->FindClass(env, "com/dordanor/Core/Quad");
	if (quadCls == NULL)
		return NULL;

	int width, height;
	if (!bitmapSize(env, bitmap, &width, &height))
		return (*env)->ExceptionCheck(env) ? NULL : (*env)->NewObjectArray(env, 0, quadCls, NULL);

	uint32_t *pixels = malloc((size_t)width * height * sizeof(uint32_t));
	if (pixels == NULL)
		return (*env)->NewObjectArray(env, 0, quadCls, NULL);
	if (!bitmapGetPixels(env, bitmap, pixels, width, height))
	{
		free(pixels);
		return NULL;
	}

	Point2 corners[4];
	const int found = findPhoto(pixels, width, height, corners);
	free(pixels);

	jobjectArray quads = (*env)->NewObjectArray(env, found ? 1 : 0, quadCls, NULL);
	if (quads == NULL || !found)
		return quads;

	jmethodID init = (*env)->GetMethodID(env, quadCls, "<init>", "()V");
	if (init == NULL)
		return NULL;
	jobject quad = (*env)->NewObject(env, quadCls, init);
	if (quad == NULL)
		return NULL;

	static const char *const names[4][2] = { { "x1", "y1" }, { "x2", "y2" }, { "x3", "y3" }, { "x4", "y4" } };
	for (int k = 0; k < 4; k++)
	{
		jfieldID fx = (*env)->GetFieldID(env, quadCls, names[k][0], "I");
		jfieldID fy = (*env)->GetFieldID(env, quadCls, names[k][1], "I");
		if (fx == NULL || fy == NULL)
			return NULL;
		(*env)->SetIntField(env, quad, fx, (jint)lround(corners[k].x));
		(*env)->SetIntField(env, quad, fy, (jint)lround(corners[k].y));
	}

	(*env)->SetObjectArrayElement(env, quads, 0, quad);
	return quads;
}
