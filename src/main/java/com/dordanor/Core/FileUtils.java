package com.dordanor.Core;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class FileUtils
{
	/**
	 * 1 * 60 * 60 * 1000 = 3,600,000 ms. Temp files older than this are removed by garbageCollect.
	 */
	private static final long TEMP_FILE_TIMEOUT_MILLIS = 1 * 60 * 60 * 1000;	// Number of milliseconds in an hour
	private static final String TEMP_DIR_NAME = ".tmp";
	public static final char EXTENSION_CHAR = '.';

	public interface FileIterator
	{
		/**
		 * Process a file or directory. If it is a directory, iteration continues recursively in the directory
		 * @param file file or directory to process
		 * @return true to continue iteration, false to abort
		 */
		boolean process(File file);
	}

	/**
	 * Depth-first walk. Returning false from process stops only the loop in the current directory;
	 * the parent's loop continues. A directory that exists but can't be listed gives a null array
	 * here.
	 */
	public static void	scan(File dir, FileIterator fileIterator)
	{
		if (!dir.exists())
			return;

		final File[] files = dir.listFiles();

		for (final File f : files)
		{
			final boolean bContinue = fileIterator.process(f);
			if (!bContinue)
				break;
			// process sees the directory itself before its contents are walked.
			if (f.isDirectory())
				scan(f, fileIterator);
		}
	}

	/**
	 * Write bytes to a file using atomic swap
	 */
	public static boolean atomicWriteFile(final byte[] arrayData, final File fileData)
	{
		final File parentFile = fileData.getParentFile();
		if (parentFile == null)
			return false;

		parentFile.mkdirs();

		// Success means the native write reported exactly arrayData.length bytes.
		return atomicWrite(arrayData, fileData.getAbsolutePath()) == arrayData.length ? true : false;
	}

	/*
	 * write plist to file
	 */
	public static boolean atomicWritePlist(final NSObject rootNode, final File fileData)
	{
		boolean bRet = false;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
        	PropertyListParser.saveAsXML(rootNode, baos);
        	bRet = atomicWriteFile(baos.toByteArray(), fileData);
        } catch (Exception e) {
            Log.e("FileUtils", "Unable to save plist to " + fileData.getAbsolutePath() + " Error: " + e.getLocalizedMessage());
        } finally{
        	try {
        		baos.close();
        	} catch (Exception e) {}
        }
        return bRet;
	}

	/**
	 * Create a temporary file in the temp folder in the same parent folder as fileTarget
	 * @param fileTarget target file for which to create a sibling temporary file
	 * @return temporary file with a random name inside the temp folder
	 */
	public static File tempForFile(final File fileTarget)
	{
		// The .tmp directory sits beside the target, so a later rename stays on the same
		// filesystem.
		final File dirTemp = new File(fileTarget.getParent(), TEMP_DIR_NAME);
		dirTemp.mkdirs();

		return new File(dirTemp, UUID.randomUUID().toString());
	}

	public static void garbageCollect(final File path)
	{
		final String pathTemp = File.separator + TEMP_DIR_NAME + File.separator;

		scan(path, new FileUtils.FileIterator()
		{
			@Override
			public boolean process(File file)
			{
				// Only entries whose path contains "/.tmp/" and whose last change is more than an
				// hour old are deleted. The .tmp directory itself doesn't match, because its own
				// path has no trailing separator.
				if ((file.getAbsolutePath().contains(pathTemp)) && (System.currentTimeMillis() - file.lastModified() > TEMP_FILE_TIMEOUT_MILLIS) && !file.delete())
				{
					Log.d("jdoe", "failed to delete:" + file.getAbsolutePath());
				}
				return true;
			}
		});
	}

	/**
	 * get file extension
	 * @param fullPath path to get extension from
	 * @param seperator character that starts the extension
	 * @return file's extension or null if it has no extension
	 */
	public static String getExtension(final String fullPath, final char seperator)
	{
		// The last separator anywhere in the path counts. In "/a.b/c", the extension comes out as
		// "b/c".
		final int dot = fullPath.lastIndexOf(seperator);
		return (dot >= 0) ? fullPath.substring(dot + 1) : null;
	}

	/**
	 * get file path without extension
	 * @param fullPath path to remove the extension from
	 * @param seperator character that starts the extension
	 * @return file's path without extension
	 */
	public static String removeExtension(final String fullPath, final char seperator)
	{
		final int dot = fullPath.lastIndexOf(seperator);
		return (dot >= 0) ? fullPath.substring(0, dot) : fullPath;
	}

	/**
	 * get file extension using '.' as the seperator (default)
	 * @param s full path
	 * @return file's extension
	 */
	public static String getExtension(final String s)
	{
		return getExtension(s, EXTENSION_CHAR);
	}

	/**
	 * remove extension using '.' as the seperator (default)
	 * @param s full path
	 * @return full path without extension
	 */
	public static String removeExtension(final String s)
	{
		return removeExtension(s, EXTENSION_CHAR);
	}

	/**
	 * Create a file from another file, inherit it's path and name but with a different extension
	 * @param src - input file
	 * @param extension new extension
	 * @return file with similar path as the input but with different extention
	 */
	public static File fileWithExtension(final File src, final String extension)
	{
		if (src == null)
			return null;

		String path = FileUtils.removeExtension(src.getAbsolutePath());

		// The extension is appended as given, so a leading '.' must be included, as in ".jpg".
		if (extension != null)
			path += extension;

		return new File(path);
	}

	public static boolean copyFile(final File src, final File dst)
	{
		boolean bSuccess = false;

		try
		{
			InputStream in = new FileInputStream(src);
			// On an exception, both streams stay open.
			OutputStream out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			bSuccess = true;
		}
		catch (Exception e)
		{
			Log.w("FileUtils", "Error copying file " + e.getMessage());
		}

		return bSuccess;
	}

	static void deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}

	public static boolean deleteFile(final File file, final boolean bAddTombstone)
	{
		// Moving the file into the sibling .tmp directory first takes it off its path in one
		// rename. The recursive delete then works on the moved copy, and garbageCollect removes
		// whatever that delete leaves behind.
		final File dirTemp = new File(file.getParentFile(), TEMP_DIR_NAME);
		dirTemp.mkdirs();
		final File fileTemp = new File(dirTemp, UUID.randomUUID().toString());
		final boolean bRet = file.renameTo(fileTemp);
		// This runs even if the rename failed. In that case fileTemp doesn't exist and the delete
		// does nothing.
		deleteRecursive(fileTemp);
		if (bRet && bAddTombstone)
		{
			// The tombstone is only written when the rename succeeded. A failure to create it is
			// ignored and doesn't change the return value.
			final File tombstone = new File(file.getAbsolutePath() + ".deleted");
			try
			{
				tombstone.createNewFile();
			}
			catch (Exception e)
			{
			}

		}
		return bRet;
	}
	/**
	 * Copy a file using an atomic write of the destination
	 */
	public static boolean atomicCopyFile(final File source, final File dest)
	{
		if (source == null || dest == null)
			return false;

		if (!source.exists())
			return false;

		final byte []fileData = FileUtils.loadFile(source);
		if (fileData == null)
			return false;

		return atomicWriteFile(fileData, dest);
	}

	public static String pathForAsset(String inFilename, Context context)
	{
		File outFile;
		File tempFile;
		File cacheDir = context.getCacheDir();
		// The cached copy drops a trailing ".xz", but the asset is still opened under its full
		// name, so the bytes are copied exactly as stored.
		String filename = inFilename.endsWith(".xz") ? inFilename.substring(0, inFilename.length() - 3) : inFilename;
		outFile = new File(cacheDir, filename + ".tmp");
		tempFile = new File(cacheDir, filename);

		// An existing cache file is reused without any check. The copy goes to "<name>.tmp" first
		// and is then renamed, so a partly written file never takes the final name.
		if (!tempFile.exists())
		{
			try
			{
				cacheDir.mkdirs();
				tempFile.getParentFile().mkdirs();
				outFile.delete();

				InputStream in = context.getAssets().open(inFilename);
				OutputStream out = new FileOutputStream(outFile);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
				out.close();
				in.close();
				// The result of the rename isn't checked. If it fails, the path returned below
				// doesn't exist.
				outFile.renameTo(tempFile);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		return tempFile.getAbsolutePath();
	}

	public static byte[] loadBinaryAsset(String fileName, Context context)
	{
		try
		{
			InputStream in = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);

			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public static String loadStringAsset(String fileName, Context context)
	{
		try
		{
			InputStream in = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);

			in.close();
			// Decoded with the platform default charset, unlike loadString, which uses UTF-8.
			return out.toString();
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public static byte []loadFile(final File fileName)
	{
		return loadFile(fileName.getAbsolutePath());
	}

	/**
	 * Load a string from a file, assume UTF-8 encoding
	 * @param fileData file data to load from
	 * @return String from the file
	 */
	public static String loadString(final File fileData)
	{
		return loadString(fileData.getAbsolutePath());
	}

	public static String loadString(final String filePath)
	{
		final byte []bytes = FileUtils.loadFile(filePath);
		if (bytes == null)
			return null;

		try
		{
			return new String(bytes, "UTF-8");
		}
		catch (Exception e)
		{
			return new String(bytes);
		}
	}

	/**
	 * Store a string to a file in a safe manner, assume UTF-8 encoding
	 * @param s string to store in the file
	 * @param fileData file data to store to
	 * @return true on success, false on failure
	 */
	public static boolean storeString(final String s, final File fileData)
	{
		try
		{
			final byte []arrayData = s.getBytes("UTF-8");

			return FileUtils.atomicWriteFile(arrayData, fileData);
		}
		catch (Exception e)
		{
		}

		return false;
	}

	public static boolean storeString(final String s, final String filePath)
	{
		File fileData = new File(filePath);
		return storeString(s, fileData);
	}

	public static native long atomicWrite(byte[] arrayDataToWrite, String filePath);
	public static native byte []loadFile(final String fileName);
	public static native boolean pathExists(final String fileOrDir);

}
