/*
 * Natives of com.dordanor.Core.FileUtils: atomic writes, whole-file loads and existence checks.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* The temporary file's suffix. Album cleanup keeps "*.tmp" files, so a write in progress in an
 * album folder is never taken for an unreferenced file. */
#define TEMP_SUFFIX ".tmp"

static int writeAll(int fd, const char *data, size_t size)
{
	while (size > 0)
	{
		const ssize_t written = write(fd, data, size);
		if (written < 0)
		{
			if (errno == EINTR)
				continue;
			return 0;
		}
		data += written;
		size -= (size_t)written;
	}
	return 1;
}

/*
 * Writes the bytes to a unique temporary file beside the target, then renames it over the target,
 * so readers see either the old file or the whole new one. Returns the number of bytes written,
 * or -1 on failure (the temporary file is then removed).
 */
JNIEXPORT jlong JNICALL Java_com_dordanor_Core_FileUtils_atomicWrite(JNIEnv *env, jclass cls, jbyteArray arrayData, jstring filePath)
{
	if (arrayData == NULL || filePath == NULL)
		return -1;

	const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
	if (path == NULL)
		return -1;

	const size_t pathLen = strlen(path);
	char *tempPath = malloc(pathLen + sizeof(".XXXXXX" TEMP_SUFFIX));
	if (tempPath == NULL)
	{
		(*env)->ReleaseStringUTFChars(env, filePath, path);
		return -1;
	}
	memcpy(tempPath, path, pathLen);
	strcpy(tempPath + pathLen, ".XXXXXX" TEMP_SUFFIX);

	jlong ret = -1;
	const int fd = mkstemps(tempPath, (int)strlen(TEMP_SUFFIX));
	if (fd >= 0)
	{
		const jsize size = (*env)->GetArrayLength(env, arrayData);
		jbyte *bytes = (*env)->GetByteArrayElements(env, arrayData, NULL);

		int ok = bytes != NULL && writeAll(fd, (const char *)bytes, (size_t)size);
		if (bytes != NULL)
			(*env)->ReleaseByteArrayElements(env, arrayData, bytes, JNI_ABORT);

		/* mkstemps creates the file readable by its owner only. */
		ok = ok && fchmod(fd, 0644) == 0 && fsync(fd) == 0;
		ok = (close(fd) == 0) && ok;
		ok = ok && rename(tempPath, path) == 0;

		if (ok)
			ret = size;
		else
			unlink(tempPath);
	}

	free(tempPath);
	(*env)->ReleaseStringUTFChars(env, filePath, path);
	return ret;
}

/* Returns the whole file's bytes, or null when it can't be opened or read. */
JNIEXPORT jbyteArray JNICALL Java_com_dordanor_Core_FileUtils_loadFile(JNIEnv *env, jclass cls, jstring fileName)
{
	if (fileName == NULL)
		return NULL;

	const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
	if (path == NULL)
		return NULL;

	const int fd = open(path, O_RDONLY);
	(*env)->ReleaseStringUTFChars(env, fileName, path);
	if (fd < 0)
		return NULL;

	jbyteArray ret = NULL;
	struct stat st;
	if (fstat(fd, &st) == 0 && S_ISREG(st.st_mode) && st.st_size <= 0x7fffffff)
	{
		const size_t size = (size_t)st.st_size;
		char *data = malloc(size > 0 ? size : 1);
		size_t total = 0;

		while (data != NULL && total < size)
		{
			const ssize_t n = read(fd, data + total, size - total);
			if (n < 0 && errno == EINTR)
				continue;
			if (n <= 0)
				break;
			total += (size_t)n;
		}

		if (data != NULL && total == size)
		{
			ret = (*env)->NewByteArray(env, (jsize)size);
			if (ret != NULL)
				(*env)->SetByteArrayRegion(env, ret, 0, (jsize)size, (const jbyte *)data);
		}
		free(data);
	}

	close(fd);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_com_dordanor_Core_FileUtils_pathExists(JNIEnv *env, jclass cls, jstring fileOrDir)
{
	if (fileOrDir == NULL)
		return JNI_FALSE;

	const char *path = (*env)->GetStringUTFChars(env, fileOrDir, NULL);
	if (path == NULL)
		return JNI_FALSE;

	struct stat st;
	const int exists = stat(path, &st) == 0;
	(*env)->ReleaseStringUTFChars(env, fileOrDir, path);

	return exists ? JNI_TRUE : JNI_FALSE;
}
