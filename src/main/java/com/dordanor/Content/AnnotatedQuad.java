/*
 * Models a four-cornered region of a scanned photo, with optional rotation, colour adjustment and
 * a metadata dictionary, and stores lists of these regions in a property-list file saved beside
 * the photo's image. quadsFromFile parses that file and builds one quad per entry, linking each to
 * the image path derived from the file name and to one shared colour-deviation object.
 * saveQuadsToFile re-reads the existing file, swaps in a freshly serialized "Quads" array and
 * writes it atomically. Thumbnail and extracted-image paths come from the shot file's prefix, and
 * equality and hashing use the extracted-image path.
 */
package com.dordanor.Content;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dordanor.Application;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.Quad;

import java.io.File;
import java.util.List;

public class AnnotatedQuad extends Quad implements Cloneable {

	/**
	 * Holds a boxed Integer set by setRotation; null means no rotation, which makes getIntRotation
	 * return 0 and leaves the "Rotation" key out of the serialized entry.
	 */
	private Object mRotation;
	private ColorAdjuster mColorAdjuster;
	private NSDictionary mInfo;
	/**
	 * Created lazily, so once a caller asks for it an empty dictionary is still written under
	 * "Info".
	 */
	public NSDictionary getMetadata() {
		if (mInfo == null) {
			mInfo = new NSDictionary();
		}
		return mInfo;
	}
	public void setMetadata(NSDictionary value) {
		mInfo = value;
	}
	
	/**
	 * Only the "Quads" key of info is replaced; its other keys, such as "ColorDeviation", are
	 * kept. Returns null if any step throws.
	 */
	public static NSDictionary serializeQuads(NSDictionary info, List<AnnotatedQuad> quads) {
		try {
			
		
			if (info == null)
				info = new NSDictionary();
			
			info.remove("Quads");
		
		
		
			NSArray arr = new NSArray(quads.size());
		
			for (int i = 0; i < quads.size(); ++i) {
				AnnotatedQuad q = quads.get(i);
				NSDictionary dic = new NSDictionary();
			
				dic.put("X1", new NSNumber(q.x1));
				dic.put("Y1", new NSNumber(q.y1));
				dic.put("X2", new NSNumber(q.x2));
				dic.put("Y2", new NSNumber(q.y2));
				// Corner 3 is written under the underscored second-corner keys and corner 4 under
				// the underscored first-corner keys.
				dic.put("_X2", new NSNumber(q.x3));
				dic.put("_Y2", new NSNumber(q.y3));
				dic.put("_X1", new NSNumber(q.x4));
				dic.put("_Y1", new NSNumber(q.y4));
			
				int minx = Math.min(Math.min(q.x1, q.x2), Math.min(q.x3, q.x4));
				int miny = Math.min(Math.min(q.y1, q.y2), Math.min(q.y3, q.y4));
				int maxx = Math.max(Math.max(q.x1, q.x2), Math.max(q.x3, q.x4));
				int maxy = Math.max(Math.max(q.y1, q.y2), Math.max(q.y3, q.y4));
			
			
				// Origin plus width and height: corners (10,20), (110,20), (110,70), (10,70) give
				// "{{10, 20}, {100, 50}}".
				String boundBox = String.format("{{%d, %d}, {%d, %d}}", minx, miny, maxx-minx, maxy-miny); 
				dic.put("Bound", boundBox);
			
			
				if (q.mRotation != null) {
					dic.put("Rotation", new NSNumber(q.mRotation.toString()));
				}
			
			
				if (q.mColorAdjuster != null) {
					dic.put("ColorAdjust", q.mColorAdjuster.toNSDictionary());
				}
			
			
				if (q.mInfo != null) {
					dic.put("Info", q.mInfo);
				}
			
			
				arr.setValue(i, dic);
			}
		
		
			// With an empty list the old "Quads" key is removed and not re-added, so quadsFromFile
			// later returns false for this file.
			if (arr.count() > 0)
				info.put("Quads", arr);
		
			return info;
		} catch (Exception e) {
			Log.d("omer", e.toString());
		}
		return null;

	}

	/**
	 * If the file is missing or unreadable, info stays null and serializeQuads starts from an
	 * empty dictionary.
	 */
	public static void saveQuadsToFile(File file, List<AnnotatedQuad> quads) {

		NSDictionary info = null;
		try {
			info = (NSDictionary)PropertyListParser.parse(file);
		} catch (Exception e) {

		}

		NSDictionary dic = serializeQuads(info, quads);
		FileUtils.atomicWritePlist(dic, file);


	}
	
	/**
	 * Appends to quads without clearing it. A non-null colorDeviation is overwritten in place with
	 * the file's values and then shared by every loaded quad. Returns false if there is no "Quads"
	 * array or anything throws; in the second case quads may already hold some entries.
	 */
	public static boolean quadsFromFile(File file, List<AnnotatedQuad> quads, ColorAdjuster.RGBAColor colorDeviation) {
	

		try {
			
			NSDictionary info = (NSDictionary)PropertyListParser.parse(file);
		
			NSArray arr = (NSArray) info.get("Quads");
			if (arr == null)
				return false;
			NSObject[] arry = arr.getArray();
		
	
	
			if (colorDeviation == null) {
				colorDeviation = new ColorAdjuster.RGBAColor();
			}
		
		
			if (info.get("ColorDeviation") != null)
			{
				NSDictionary colorDevDict = (NSDictionary)info.get("ColorDeviation");
			
				// Each of R, G, B and A must be present; a missing one throws, and the method
				// returns false.
				colorDeviation.r = ((NSNumber) colorDevDict.get("R")).doubleValue();
				colorDeviation.g = ((NSNumber) colorDevDict.get("G")).doubleValue();
				colorDeviation.b = ((NSNumber) colorDevDict.get("B")).doubleValue();
				colorDeviation.a = ((NSNumber) colorDevDict.get("A")).doubleValue();
			}
		
		
			// read the scanned image associated with the quads file. keep
			// this instance on all quads
		
			File shotFile = new File(shotPathFromQuadPath(file.getAbsolutePath())+".jpg");
		
		
			// The array position becomes the inner photo index, which getReorderId depends on.
			for (int i = 0; i < arry.length; ++i) {
				AnnotatedQuad q = new AnnotatedQuad();
				NSDictionary dic = (NSDictionary)arry[i];
				q.setNSDictionary(dic);
				q.setShotFile(shotFile);
				q.setInnerPhotoIndex(i);
				q.setColorDeviation(colorDeviation);
			
				// if there's rotation info, read that
				if (dic.get("Rotation") != null)
					q.setRotation(((NSNumber) dic.get("Rotation")).intValue());
			
				// if there's a color adjust dict, read that
				NSDictionary colorAdjustDic = (NSDictionary) dic.get("ColorAdjust");
				if (colorAdjustDic != null) {
					ColorAdjuster adjuster = new ColorAdjuster();
					// A dictionary that fails to load still leaves the quad with an adjuster
					// attached.
					try { adjuster.loadFromNSDictionary(colorAdjustDic); } catch (Exception _e) {}
					q.setColorAdjuster(adjuster);
				}
			
				// do we have any info dictionary as well?
				if (dic.get("Info") != null) {
					q.mInfo = (NSDictionary)dic.get("Info");
				}
			
			
				quads.add(q);
			}
			
			return true;
		}
		catch (Exception e) {
			Log.e("PLIST", e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * Returns 0 when the file can't be parsed or has no "Quads" array, since the null access
	 * throws and is caught.
	 */
	public static int countQuadsInFile(File file) {
		try {
			NSDictionary info = (NSDictionary)PropertyListParser.parse(file);	
			NSArray arr = (NSArray) info.get("Quads");
			NSObject[] arry = arr.getArray();
			return arry.length;
		} catch (Exception e) {
		}
		return 0;
		
	}
	
	
	/**
	 * "/a/IMG_quads.txt" gives "/a/IMG". A path without the suffix makes lastIndexOf return -1,
	 * and substring then throws.
	 */
	public  static String shotPathFromQuadPath(String path) {
		return path.substring(0, path.lastIndexOf("_quads.txt"));
	}
		
	
	private File mShotFile;
	public File getShotFile() {
		return mShotFile;
	}
	public void setShotFile(File shotFile) {
		mShotFile = shotFile;
		// Clears the cached extracted path, which is built from the shot file.
		mExtractedFile = null;
	}
		
	
	private String getFilePrefix() {
		// Requires setShotFile to have been called first; otherwise a NullPointerException is
		// thrown.
		return FileUtils.removeExtension(mShotFile.getAbsolutePath());
	}
	
	public String getShotThumbFile() {
		return getFilePrefix() +"_thumb.jpg";
	}
	public String getQuadFile() {
		return getFilePrefix() +"_quads.txt";
	}	
	
	protected String mExtractedFile;
	public String getExtractedFile() {
		// The path is cached on first use and only reset by setShotFile.
		if (mExtractedFile == null) {
			mExtractedFile = getFilePrefix() + getExtractedShotSuffix() + ".jpg";
		}
		return mExtractedFile;
	}
	
	public String getExtractedThumbFile() {
		return getFilePrefix()+getExtractedShotSuffix() + "_thumb.jpg";
	}
	
	public String getExtractedThumb2File() {
		return getFilePrefix() + getExtractedShotSuffix() + "_thumb2.jpg";
	}
	
	public String getAlbumId() {
		return getAlbumFile().getName();
	}
	
	public File getAlbumFile() {
		return mShotFile.getParentFile();
	}
	
	/**
	 * For shot "IMG.jpg" and index 2 this gives "IMG_2".
	 */
	public String getReorderId() {
		return FileUtils.removeExtension(getShotFile().getName()) + "_"+getInnerPhotoIndex();
	}
	
	
	
	
	public int getIntRotation() {
		if (mRotation == null) {
			return 0;
		}
		else {
			// The cast holds because setRotation is the only writer and always boxes an int.
			return (Integer) mRotation;
		}
	}
	
	
	public Object getRotation() {
		return mRotation;
	}
	
	public void setRotation(int rot) {
		mRotation = rot;
	}
	
	public void setColorAdjuster(ColorAdjuster adjuster) {
		mColorAdjuster = adjuster;
	}
	
	public ColorAdjuster getColorAdjuster() {
		ColorAdjuster retval = mColorAdjuster;
		// Without a stored adjuster, every call returns a new default one that is not kept, so
		// edits to it are lost unless passed to setColorAdjuster.
		if (retval == null) {
			retval = new ColorAdjuster();
			retval.AutoTintLevel = Application.get().defaultAutoTintLevel();
		}
		
		// Overwrites AutoTint even on the stored adjuster.
		retval.AutoTint = getColorDeviation();
		
		return retval;
	}
	
	public static AnnotatedQuad fromPoints(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		AnnotatedQuad q = new AnnotatedQuad();
		q.x1 = x1;
		q.y1 = y1;
		q.x2 = x2;
		q.y2 = y2;
		q.x3 = x3;
		q.y3 = y3;
		q.x4 = x4;
		q.y4 = y4;
		// Each quad built here gets its own zeroed deviation rather than a shared one.
		q.setColorDeviation(new ColorAdjuster.RGBAColor());
		return q;
	}

	private ColorAdjuster.RGBAColor mColorDeviation;
	
	public ColorAdjuster.RGBAColor getColorDeviation() {
		return mColorDeviation;
	}
	
	public void setColorDeviation(ColorAdjuster.RGBAColor dev) {
		mColorDeviation = dev;
	}
	
	
	private int mInnerPhotoIndex;
	
	// units: zero based
	public int getInnerPhotoIndex() {
		return mInnerPhotoIndex;
	}
	public void setInnerPhotoIndex(int index) {
		mInnerPhotoIndex = index;
	}
	
	
	@Override public AnnotatedQuad clone() {
		    try {
		    	
		    	AnnotatedQuad q = (AnnotatedQuad) super.clone();
		    	// The shallow clone would share the deviation object, so it is copied. The
		    	// adjuster, metadata and rotation stay shared with the original.
		    	if (q.mColorDeviation == this.mColorDeviation && q.mColorDeviation != null) {
		    		q.mColorDeviation = q.mColorDeviation.clone();
		    	}
		    	
		        return q;
		    } catch (Exception e) {
		        return null;
		    }
	}
	
	
	@Override public boolean equals (Object other) {
		if (other instanceof AnnotatedQuad) {
			// Two quads are equal when their extracted-image paths match, so both need a shot file
			// set.
			return ((AnnotatedQuad)other).getExtractedFile().equals(this.getExtractedFile());
		}
		else {
			return super.equals(other);
		}
	}
	@Override public int hashCode() {
		return getExtractedFile().hashCode();
	}	
	
	
}
