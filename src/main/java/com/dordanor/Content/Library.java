/*
 * Manages the on-disk photo library: one directory, under app-specific external storage or a
 * legacy shared-storage location, holding album_ directories that contain shot images, per-shot
 * quads plist files and extracted quad images. Album listing, sorting and counting read that
 * directory. moveQuads copies the chosen quads' files into another album, either locally or
 * through the cloud uploader, and rewrites both quads files. deletePhotos rewrites quads files
 * through AnnotatedQuad. UserPrefs objects are cached per uid in one map that only the instance
 * lock guards, and the album sort order is read from those prefs.
 */
package com.dordanor.Content;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import com.dd.plist.Base64;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.iOSTime;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Library {
	private static final String ALBUM_PREFIX = "album_";
	private static final String PHOTO_PREFIX = "Photo";
	/**
	 * Legacy library location on shared external storage, named by the application's unlocalized
	 * name; the constructor tries to move it into app-specific storage and keeps using it when
	 * that move fails.
	 */
	private static final File EXTERNAL_LIB_DIR_LEGACY = new File(Environment.getExternalStorageDirectory(),Application.get().getUnLocalizedName());
	/**
	 * Built during class initialization with a null context, so the constructor falls back to the
	 * current activity or, if there is none, the Application.
	 */
	private static Library sDefaultLibrary = new Library(null);

	/**
	 * One UserPrefs per uid, with null as the key for the default prefs; read and written only
	 * inside the synchronized block of getUserPrefs.
	 */
	private final Map<String, UserPrefs> mPrefs = new HashMap<>();

	private final String mPath;
	/**
	 * Album count from the last listAlbums call; reset to 0 when the library directory cannot be
	 * listed.
	 */
	private int mCachedAlbumCount = 0;

	private Library(Context context) {
		if (context == null) {
			context = BaseActivity.getCurrentActivity();
			if (context == null) {
				context = Application.get();
			}
		}
		File defaultDirectory;
		File dir = context.getExternalFilesDir(null);
		if (dir != null) {
			defaultDirectory = new File(dir, Application.get().getUnLocalizedName());
			// If the rename succeeds the legacy directory no longer exists and the app-specific
			// one is used; if it fails the legacy directory is still there and stays in use, so
			// existing albums are not left behind.
			EXTERNAL_LIB_DIR_LEGACY.renameTo(defaultDirectory);
			if (EXTERNAL_LIB_DIR_LEGACY.exists()) {
				defaultDirectory = EXTERNAL_LIB_DIR_LEGACY;
			}
		} else {
			defaultDirectory = EXTERNAL_LIB_DIR_LEGACY;
		}
		// The .nomedia marker keeps media scanners from indexing library images; failing to create
		// it is ignored.
		defaultDirectory.mkdirs();
		try {
			new File(defaultDirectory, ".nomedia").createNewFile();
		} catch (Exception e) {
		}

		mPath = defaultDirectory.getAbsolutePath();
	}

	public static Library getDefault() {
		return sDefaultLibrary;
	}

	public File getPath() {
		return new File(mPath);
	}

	/**
	 * Creates a UserPrefs on first request and returns the same instance afterwards; the lock
	 * stops two threads from each creating one for the same uid.
	 */
	public UserPrefs getUserPrefs(String uid) {
		synchronized (this) {
			UserPrefs prefs = mPrefs.get(uid);
			if (prefs == null) {
				prefs = new UserPrefs(this, uid);
				mPrefs.put(uid, prefs);
			}
			return prefs;
		}
	}

	public UserPrefs getUserPrefs() {
		return getUserPrefs(null);
	}

	public static UserPrefs getDefaultUserPrefs() {
		return getDefaultUserPrefs(null);
	}

	public static UserPrefs getDefaultUserPrefs(String uid) {
		return getDefault().getUserPrefs(uid);
	}

	public static UserPrefs getABTestsPrefs() {
		return getDefaultUserPrefs("ABTests");
	}

	/**
	 * Sums the byte lengths of the direct children of every non-deleted album in the default
	 * library; a subdirectory adds only its own length, and an exception returns the total
	 * gathered so far.
	 */
	public long calcCloudOnlyStorageSaving() {
		long totalSizeDeleted = 0;
		try {
			Library l = Library.getDefault();
			File[] albumFiles = l.listAlbums(false);
			if (albumFiles != null) {
				for (int i = 0; i < albumFiles.length; i++) {
					File alb = albumFiles[i];
					File[] albumChildFiles = alb.listFiles();
					if (albumChildFiles != null) {
						for (int j = 0; j < albumChildFiles.length; j++) {
							totalSizeDeleted += albumChildFiles[j].length();
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return totalSizeDeleted;
	}

	/**
	 * Matches names that start with album_ and do not contain .deleted, in the order listFiles
	 * gives; null when the directory cannot be read, which also zeroes the cached count.
	 */
	public File[] listAlbumFiles() {
		File[] files = getPath().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return name.startsWith(ALBUM_PREFIX) && !name.contains(".deleted");
			}
		});
		if (files == null) {
			files = null;
			mCachedAlbumCount = 0;
		}
		return files;
	}

	/**
	 * Wraps each file in an Album so sortAlbums can compare metadata, then unwraps back to files
	 * and records the count.
	 */
	public File[] listAlbums(boolean sorted) {
		// A null result from listAlbumFiles is passed on to the caller.
		File[] files = listAlbumFiles();
		if (files == null) {
			return null;
		}
		final ArrayList<Album> albums = new ArrayList<Album>(files.length);
		for (File f : files) {
			albums.add(new Album(null, f, false));
		}

		if (sorted) {
			sortAlbums(albums, getSortMethod());
		}

		files = new File[albums.size()];
		for (int i = 0; i < albums.size(); i++) {
			files[i] = albums.get(i).getFile();
		}
		mCachedAlbumCount = files.length;
		return files;
	}

	/**
	 * Sorts in place. SORT_YEAR puts the later fromYear first: a1 from 1990 and a2 from 2005 give
	 * 15, so a2 comes first. SORT_NAME orders titles case-insensitively, and any other method
	 * makes every primary comparison equal. Ties fall back to descending album id.
	 */
	public void sortAlbums(final List<Album> albums, UserPrefs.SortMethod sortMethod) {
		final Comparator<Album> cmp;

		switch (sortMethod) {
			case SORT_YEAR:
				cmp = new Comparator<Album>() {
					@Override
					public int compare(Album a1, Album a2) {
						return a2.fromYear() - a1.fromYear();
					}
				};
				break;

			case SORT_NAME:
				cmp = new Comparator<Album>() {
					public int compare(Album a1, Album a2) {
						return a1.getTitle().compareToIgnoreCase(a2.getTitle());
					}
				};
				break;

			default:
				cmp = null;
				break;
		}

		Collections.sort(albums, new Comparator<Album>() {
			@Override
			public int compare(Album a1, Album a2) {
				int cmpVal = cmp != null ? cmp.compare(a1, a2) : 0;
				return cmpVal == 0 ? a2.getId().compareTo(a1.getId()) : cmpVal;
			}
		});
	}

	public UserPrefs.SortMethod getSortMethod() {
		// The stored ordinal indexes SortMethod.values(), so reordering that enum changes the
		// meaning of saved prefs; with nothing stored, SORT_YEAR is used.
		int value = getDefaultUserPrefs().getInt("AlbumsSort", UserPrefs.SortMethod.SORT_YEAR.ordinal());
		return UserPrefs.SortMethod.values()[value];
	}

	public int getCachedAlbumCount() {
		return mCachedAlbumCount;
	}

	/**
	 * Deleted albums keep the album_ prefix and carry .deleted in their name; null when the
	 * directory cannot be read.
	 */
	public File[] listDeletedAlbums() {
		File[] files = getPath().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return name.startsWith(ALBUM_PREFIX) && name.contains(".deleted");
			}
		});
		return files;
	}

	/**
	 * Names the album by the current iOSTime timestamp, which getAlbumNumericId later parses; the
	 * directory itself is not created here.
	 */
	public File newAlbumFile() {
		return new File(mPath, ALBUM_PREFIX + iOSTime.getTimestampMillis());
	}

	/**
	 * Gathers friend names from the metadata of each album; the set collapses names shared by
	 * several albums.
	 */
	public Set<String> buildNameSuggestions() {
		File[] files = listAlbums(false);
		if (files == null || files.length == 0)
			return Collections.emptySet();

		Set<String> suggestions = new HashSet<String>();
		for (File album : files) {
			List<String> friends = Album.getFriends(new Album(null, album, false).metadata());
			if (friends != null)
				suggestions.addAll(friends);
		}
		return suggestions;
	}

	/**
	 * Adds thumbnail counts album by album and stops once the running total reaches count. With
	 * count 10 and albums holding 4, 3 and 5, it returns true at the third. It returns false when
	 * listing fails, when Album.listThumbnails throws, or when there are no albums.
	 */
	public boolean isExtractedCountGreaterThan(int count) {
		File[] files = listAlbums(false);
		if (files == null) {
			return false;
		}

		try {
			int albumsCountBefore = 0;
			for (int i = 0, albumsCount = files.length; i < albumsCount; i++) {
				albumsCountBefore += Album.listThumbnails(files[i]).size();
				if (albumsCountBefore >= count) {
					return true;
				}
			}
		}
		catch (Exception e) {
		}

		return false;
	}

	/**
	 * Strips trailing slashes and returns what follows the last slash: "a/b/c/" gives "c", "name"
	 * gives "name", and "///" gives "".
	 */
	String lastPathComponent(String file) {
		if (!file.contains("/")) {
			return file;
		}
		// remove '/' from the end
		while (file.endsWith("/")) {
			file = file.substring(0, file.length() - 1);
		}
		int slashIndex = file.lastIndexOf('/');
		String lastPathComponent = file.substring(slashIndex + 1);
		return lastPathComponent;
	}

	/**
	 * Groups the quads by source shot and checks that any files missing locally exist in the
	 * cloud. For each shot it copies the shot, its metadata files and the chosen quads' images
	 * under a new PhotoN name into the srcAlbumFile directory. It then splits the Quads array
	 * between the two quads files and deletes the source shot image when no quads remain. Returns
	 * false at the first failure; shots already handled stay moved.
	 */
	public boolean moveQuads(final List<AnnotatedQuad> quads, String srcAlbumFile, final CloudUploader cloudUploader) {

		//Get files by shots:
		ArrayList<Pair<String, String>> files = new ArrayList<Pair<String, String>>();//<ShotDir,shotFile>
		// For each source directory, the last path components of extracted and shot files that are
		// not on disk; shot names are added once, extracted names as they come.
		HashMap<String, ArrayList<String>> missingFiles = new HashMap<>();//<parentFile, missingLastPathFileComponents>
		for (int i = 0; i < quads.size(); i++) {
			String shotPath = quads.get(i).getShotFile().getPath();
			String shotFile = quads.get(i).getShotFile().getName().replace(".jpg", "");
			String extractedPath = quads.get(i).getExtractedFile();
			String srcDir = quads.get(i).getShotFile().getParent();

			File f = new File(extractedPath);
			if (!f.exists()) {
				//handle missing local files:
				if (!missingFiles.containsKey(srcDir)) {
					ArrayList<String> arr = new ArrayList<>();
					missingFiles.put(srcDir, arr);
				}
				missingFiles.get(srcDir).add(lastPathComponent(extractedPath));
			}

			f = new File(shotPath);
			if (!f.exists()) {
				//handle missing shot files:
				if (!missingFiles.containsKey(srcDir)) {
					ArrayList<String> arr = new ArrayList<>();
					missingFiles.put(srcDir, arr);
				}
				String lastPathFile = lastPathComponent(shotPath);
				if (!missingFiles.get(srcDir).contains(lastPathFile)) {
					missingFiles.get(srcDir).add(lastPathFile);
				}
			}

			// Pair equality compares both members, so a shot shared by several quads is processed
			// only once.
			Pair<String, String> tup = new Pair<>(srcDir, shotFile);
			if (!files.contains(tup)) {
				files.add(tup);
			}
		}
		//Make sure files missing locally still exist on S3:

		long ts = (long)(iOSTime.getTimestampDouble() * 1000);

		if (missingFiles.size() > 0) {
			Iterator<String> keyIter = missingFiles.keySet().iterator();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				ArrayList<String> arrayList = missingFiles.get(key);
				String lastPath = lastPathComponent(key);
				// Aborts before anything is copied when the cloud reports fewer existing files
				// than were missing for a directory; the directory's last component is passed as
				// the remote folder.
				if (cloudUploader.filesExistsOnS3(arrayList, lastPath).size() < arrayList.size()) {
					return false;
				}
			}
		}

		for (int i = 0; i < files.size(); i++) {
			String shotFile = files.get(i).second;
			String srcDir = files.get(i).first;
			// One timestamp plus the shot index keeps names distinct: ts 5000 gives Photo5000,
			// Photo5001 and so on.
			String newFileName = String.format("%s%d", PHOTO_PREFIX, ts + i);

			//Load quads file for each shot:
			NSDictionary dict;
			try {
				dict = (NSDictionary) PropertyListParser.parse(new File(srcDir, String.format("%s_quads.txt", shotFile)));
			} catch (Exception e) {
				return  false;
			}

			NSArray quadsLst = (NSArray) dict.get("Quads");
			// Both arrays start as full copies of Quads; the loop below removes each quad from
			// exactly one of them, so together they split the original list.
			NSArray dstShotQuadsArr = new NSArray(quadsLst.count());//Quads moved to destination
			NSArray srcShotQuadsArr = new NSArray(quadsLst.count());//Quads kept from source

			for (int j = 0; j < quadsLst.count(); j++) {
				dstShotQuadsArr.setValue(j, quadsLst.objectAtIndex(j));
				srcShotQuadsArr.setValue(j, quadsLst.objectAtIndex(j));
			}

			ArrayList<String> filesToMove = new ArrayList<>();
			// Each entry is a format pattern, filled with the shot name for the source path and
			// with newFileName for the destination path.
			filesToMove.add("%s.jpg");//Main shot file
			filesToMove.add("%s_quads.txt");//quads metadata file
			filesToMove.add("%s_potential_quads.txt");
			filesToMove.add("%s_GT.txt");
			filesToMove.add("%s_thumb.jpg");//main thumb

			//Create arrays of quads:
			for (int j = dstShotQuadsArr.count() - 1; j >= 0; j--) {
				NSDictionary q = (NSDictionary) dstShotQuadsArr.objectAtIndex(j);
				// Fills the eight coordinates and keeps a literal %s for the shot name; a quad
				// moves when a selected quad of the same shot has an extracted file whose name,
				// without .jpg, matches the filled pattern case-insensitively.
				String extractedFile = String.format("%s_inner_%s-%s-%s-%s-%s-%s-%s-%s", "%s", q.get("X1").toString(), q.get("Y1").toString(), q.get("X2").toString(), q.get("Y2").toString(), q.get("_X1").toString(), q.get("_Y1").toString(), q.get("_X2").toString(), q.get("_Y2").toString());
				boolean destContainsQuad = false;
				for (int k = 0; k < quads.size(); k++) {
					String shotF = quads.get(k).getShotFile().getName().replace(".jpg", "");
					if (shotF.equalsIgnoreCase(shotFile)) {
						String quadFileName = lastPathComponent(quads.get(k).getExtractedFile()).replace(".jpg", "");
						String expectedQuadFileName = String.format(extractedFile, shotFile);
						if (quadFileName.equalsIgnoreCase(expectedQuadFileName)) {
							destContainsQuad = true;
						}
					}
				}
				if (!destContainsQuad) {
					//quad should be kept in Src album:
					dstShotQuadsArr.remove(j);
				} else {
					//quad should be moved to Dst album:
					srcShotQuadsArr.remove(j);
					filesToMove.add(extractedFile + ".jpg");//quad file
					filesToMove.add(extractedFile + "_thumb.jpg");//quad thumb
					filesToMove.add(extractedFile + "_thumb2.jpg");//quad bigger thumb
				}
			}

			// Cloud copies run on a pool of 4 threads created for each shot, while local copies
			// below run inline on this thread.
			ExecutorService executor = Executors.newFixedThreadPool(4); //Run copy operations in background

			//Move shot & inner quad files:
			for (String fileStr : filesToMove) {
				String dstFileName = String.format(fileStr, newFileName);
				File dstFile = new File(srcAlbumFile, dstFileName);
				String srcFileName = String.format(fileStr, shotFile);
				File srcFile = new File(srcDir, srcFileName);

				// A failed local copy returns false at once; a missing source is instead copied in
				// the cloud, with paths of the form parentDirName/fileName.
				if (srcFile.exists()) {
					if (!FileUtils.copyFile(srcFile, dstFile)) {
						return false;
					}
				} else {
					String srcFileS3 = srcFile.getParentFile().getName() + "/" + srcFile.getName();
					String dstFileS3 = dstFile.getParentFile().getName() + "/" + dstFile.getName();
					executor.execute(new Runnable() {
						@Override
						public void run() {
							cloudUploader.copyFile(srcFileS3, dstFileS3);
						}
					});
				}
			}

			try {
				//wait up to 3 minutes for the background copies:
				executor.shutdown();
				executor.awaitTermination(3, TimeUnit.MINUTES);
			}
			catch (Exception e) {
				return false;
			}

			//Update destination Album metadata file (quads metadata)
			try {
				// The same dictionary is written twice: first with the moved quads under the new
				// name in the target album, then with the kept quads back to the source, so its
				// other keys reach both files.
				dict.put("Quads", dstShotQuadsArr);
				PropertyListParser.saveAsXML(dict, new File(srcAlbumFile, String.format("%s_quads.txt", newFileName)));

				//Save reduced metadata file to Source Album:
				dict.put("Quads", srcShotQuadsArr);
				if (srcShotQuadsArr.count() == 0) {
					// Marks a source shot whose quads have all left; its quads file stays in place
					// with this flag.
					dict.put("Moved", new NSNumber(true));
				}
				PropertyListParser.saveAsXML(dict, new File(srcDir, String.format("%s_quads.txt", shotFile)));
			} catch (Exception e) {
				return false;
			}

			//If no quads are left in the Src shot, remove shot file:
			if (srcShotQuadsArr.count() == 0) {
				// Only the shot image and its thumbnail are deleted; the rewritten quads file
				// remains.
				FileUtils.deleteFile(new File(srcDir, shotFile + ".jpg"), true);
				FileUtils.deleteFile(new File(srcDir, shotFile + "_thumb.jpg"), true);
			}
		}

		return true;
	}

	/**
	 * Groups the quads by absolute shot path and reloads each shot's quads file, taken from the
	 * group's first quad. It removes the selected quads using AnnotatedQuad equality, one
	 * occurrence each, and saves the rest back. Image files are left on disk.
	 */
	public static void deletePhotos(List<AnnotatedQuad> quads) {
		//Group quads by shots
		Map<String, List<AnnotatedQuad>> shotToQuadMap = new HashMap<String, List<AnnotatedQuad>>();
		for (AnnotatedQuad q : quads) {
			String path = q.getShotFile().getAbsolutePath();
			if (shotToQuadMap.get(path) == null) {
				shotToQuadMap.put(path, new LinkedList<AnnotatedQuad>());
			}
			shotToQuadMap.get(path).add(q);
		}

		//Delete quads from metadata file:
		for (String shotFile : shotToQuadMap.keySet()) {
			String quadsFile = shotToQuadMap.get(shotFile).get(0).getQuadFile();
			List<AnnotatedQuad> currentQuads = new ArrayList<>();
			AnnotatedQuad.quadsFromFile(new File(quadsFile), currentQuads, null);
			for (AnnotatedQuad q : shotToQuadMap.get(shotFile)) {
				currentQuads.remove(q);
			}
			AnnotatedQuad.saveQuadsToFile(new File(quadsFile), currentQuads);
		}
	}

	public static File newPhotoFile(File albumFile) {
		return new File(albumFile, newPhotoId() + ".jpg");
	}

	/**
	 * "album_1234" gives "1234"; any name without the prefix gives null.
	 */
	public static String getAlbumId(File f) {
		String fileName = f.getName();
		if (!fileName.startsWith(ALBUM_PREFIX)) {
			return null;
		}
		return fileName.substring(ALBUM_PREFIX.length());
	}

	/**
	 * Returns 0 when the name lacks the prefix or does not parse as a long; parsing a null id
	 * throws, and the catch handles it.
	 */
	public static long getAlbumNumericId(File f) {
		long id = 0;
		try {
			String albumId = getAlbumId(f);
			long idLong = Long.parseLong(albumId);
			// shift Unix-epoch millis to the 2001 reference date
			if (idLong > 978307200000L)
				idLong -= 978307200000L;
			id = idLong;
		} catch (Exception e) {
		}
		return id;
	}

	public static String newPhotoId() {
		return PHOTO_PREFIX + iOSTime.getTimestampMillis();
	}

	/**
	 * Drops everything up to the last slash, then a case-insensitive Photo prefix and the .jpg or
	 * .jpeg suffix, and parses the rest: "dir/Photo1234.jpg" gives 1234.0. An unparsable name
	 * gives -1.
	 */
	public static double getPhotoId(String file) {
		double res = -1;
		try {
			int i = file.lastIndexOf("/");
			if (i > 0) {
				file = file.substring(i + 1);
			}
			res = Double.parseDouble(file.toLowerCase().replaceAll(PHOTO_PREFIX.toLowerCase(), "").replaceAll(".jpg", "").replaceAll(".jpeg", ""));
			// shift Unix-epoch values to the 2001 reference date
			if (res > 9.783072E11)
				res -= 9.783072E11;
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Converts a plist tree into org.json values, recursing into containers. Arrays and sets
	 * become JSONArray and dictionaries become JSONObject. Data and UID become Base64 strings,
	 * dates become iOSTime doubles, and other values use toJavaObject. A dictionary or set entry
	 * whose conversion throws is skipped.
	 */
	public static Object NSObjectToJSON(NSObject obj) {
		if (obj instanceof NSArray) {
			JSONArray jarr = new JSONArray();
			NSArray arr = (NSArray) obj;
			NSObject[] lst = arr.getArray();
			for (NSObject value : lst) {
				jarr.put(NSObjectToJSON(value));
			}
			return jarr;
		} else if (obj instanceof NSDictionary) {
			NSDictionary dict = (NSDictionary) obj;
			JSONObject o = new JSONObject();
			for (String k : dict.keySet()) {
				try {
					o.put(k, NSObjectToJSON(dict.get(k)));
				} catch (Exception e) {
				}
			}
			return o;
		} else if (obj instanceof NSSet) {
			JSONArray a = new JSONArray();
			for (Iterator<NSObject> it = ((NSSet) obj).objectIterator(); it.hasNext(); ) {
				try {
					a.put(NSObjectToJSON(it.next()));
				} catch (Exception e) {
				}
			}
			return a;
		} else if (obj instanceof NSData) {
			NSData data = (NSData) obj;
			return Base64.encodeBytes(data.bytes());
		} else if (obj instanceof NSDate) {
			NSDate date = (NSDate) obj;
			return iOSTime.dateToDouble(date.getDate());
		} else if (obj instanceof UID) {
			UID uid = (UID) obj;
			return Base64.encodeBytes(uid.getBytes());
		} else {
			return obj.toJavaObject();
		}
	}
}
