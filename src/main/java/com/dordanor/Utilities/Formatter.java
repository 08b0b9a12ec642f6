/*
 * Builds display strings for dates, date ranges and photo or album metadata read from
 * property-list dictionaries. Integer Year, Month and Day fields are read through getInt, where a
 * missing key counts as 0, meaning unknown. The integer formatters then choose a long date, a
 * month-and-year pattern, a year-only pattern, or an unknown-year result. The photo and album
 * formatters join that date with place, friend names and photo count.
 */
package com.dordanor.Utilities;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Content.Album;
import com.dordanor.Views.StyleGuide;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public final class Formatter {
	/**
	 * Each thread gets its own SimpleDateFormat because formatDate changes the pattern before
	 * formatting, and a shared instance would let threads overwrite each other's pattern.
	 */
	private static ThreadLocal<SimpleDateFormat> sDateFormatThreadLocal = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat();
		}
	};
	
    public static String formatDate(int year, int month, int day, boolean nullIfUnknown) {
    	// With nullIfUnknown set, every unknown case below returns null instead of the localized
    	// text, and formatDateRange relies on that.
    	final String UnknownYear = nullIfUnknown ? null : StringsLocalizer.Localize("Unknown year");
        if (year <= 0 && month <= 0 && day <= 0) {
            return UnknownYear;
        }
    	
    	Calendar calendar = Calendar.getInstance();
    	// Clearing drops the current time, so fields left unset below do not carry today's values.
    	calendar.clear();
    	
    	if (year > 0) {
    		calendar.set(Calendar.YEAR, year);
    	}

    	if (month > 0) {
    		// Calendar months are zero-based, so month 3 is stored as 2.
    		calendar.set(Calendar.MONTH, month - 1);
    	}
    	
    	if (day > 0) {
    		calendar.set(Calendar.DAY_OF_MONTH, day);
    	}

    	if (year > 0 && month > 0 && day > 0) {
    		return DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime());
    	} else {
    		SimpleDateFormat sdf = sDateFormatThreadLocal.get();
    		
    		// For example, (2015, 3, 0) gives the month name and 2015. Any day or month without
    		// both year and month, such as (2015, 0, 5) or (0, 3, 0), returns UnknownYear.
    		if (year > 0 && month > 0) {
    			sdf.applyLocalizedPattern("MMMM, yyyy");
    		} else if (year > 0 && month > 0) {
    			return UnknownYear;
    		} else if (month > 0 && day > 0) {
    			// month and day without a year are not displayed
    			return UnknownYear;
    		} else if(day > 0) {
    			// We have day, no month => can't display neither day nor month
    			return UnknownYear;
    		} else if(month > 0) {
    			return UnknownYear;
    		} else {
    			sdf.applyLocalizedPattern("yyyy");
    		}
            return sdf.format(calendar.getTime());
    	}
    }

	public static String formatDate(int year, int month, int day) {
		return formatDate(year, month, day, false);
	}

	private static int getInt(NSDictionary dict, String key) {
		// A missing key counts as 0, the same as unknown, while a present value that is not an
		// NSNumber throws ClassCastException.
		return dict.containsKey(key) 
				? ((NSNumber)dict.get(key)).intValue() 
				: 0;				
	}

	public static String formatDate(NSDictionary metadata) {
		return formatDate(getInt(metadata, "Year"), getInt(metadata, "Month"), getInt(metadata, "Day"));
	}

	public static String formatMetadataForPhoto(NSDictionary metadata, String backupDate) {

		if (metadata == null) {
			return null;
		}

		String title = metadata.containsKey("Title") ? ((String)metadata.get("Title").toJavaObject()) : null;
		// A non-zero Year selects the metadata date; otherwise a non-empty backupDate is used, or
		// null.
		String dateTaken = getInt(metadata, "Year") != 0 ? formatDate(metadata) : (backupDate != null && backupDate.length()>0) ? backupDate : null;
		if (metadata.containsKey("Place")){
			String place = null;
			if( metadata.get("Place") instanceof NSDictionary){
			 place = (String) ((NSDictionary)metadata.get("Place")).get("name").toJavaObject();
			}
			if (!TextUtils.isEmpty(place) ) {
				dateTaken = dateTaken != null ? (dateTaken + ", " + place) 
                                              : place;
			}

		}

		if (metadata.containsKey("Friends")) {
			NSArray friends = (NSArray) metadata.get("Friends");
			// Each name gets a leading ", " and the first one is stripped afterwards, so names A
			// and B become "A, B".
			String friendsString = "";
			for (int j = 0; j < friends.count(); j++ ) {
				NSDictionary dict = (NSDictionary) friends.objectAtIndex(j);
				friendsString += ", " + (String) dict.get("name").toJavaObject();
			}
				
			if (friendsString.startsWith(", ")) {
				friendsString = friendsString.substring(2);
			}
				
			if (friendsString.length() > 0) {
				dateTaken = dateTaken != null ? dateTaken + "<br>" + StringsLocalizer.localize("With") + " " + friendsString 
                                              : StringsLocalizer.localize("With") + " " + friendsString;
			}
		}
			
		// For example, title T, Year 2015 only, place P and friends A and B give "T<br>2015,
		// P<br>With A, B" with "With" localized. With neither a title nor a date, the result is
		// null.
		String publicDescription = (title != null && dateTaken != null) ? (title + "<br>" + dateTaken)
				: title != null ? title	: dateTaken;
				
		return publicDescription;
	} 

	public static Spannable formatMetadataForAlbum(NSDictionary dict, int imageCount, boolean showPlaceInMetadata, boolean showFriendsInMetadata) {
			
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(formatDateRange(dict));
		if (dict.containsKey("Place") && showPlaceInMetadata) {
			try {
				builder.append(" \u30fb " + ((NSDictionary)dict.get("Place")).get("name"));
			} catch (Exception e) {}
		}
		NumberFormat nf = NumberFormat.getIntegerInstance();
		// The photo count goes on the same line after a middle-dot separator when place or friends
		// are shown, and on a new line otherwise.
		builder.append((showFriendsInMetadata) || showPlaceInMetadata ? " \u30fb " : "\n"); 
			
		String photos;
		if (imageCount == 1) {
			photos = StringsLocalizer.localize("1 photo");
		} else {
			photos = StringsLocalizer.localize("%d photos", imageCount);
		}
		
		builder.append(photos);
			
		List<String> friendsList = Album.getFriends(dict);
		if (friendsList != null && friendsList.size() > 0 && showFriendsInMetadata) {
			builder.append("\n" + StringsLocalizer.localize("With") + " " + friendsList.get(0));
			for (int index = 1; index < friendsList.size(); ++index) {
				builder.append(", " + friendsList.get(index));
			}
		}
		StyleGuide.Style.REGULAR.apply(builder);
		return builder;
	}

	public static String formatDateRange(int year, int month, int day, int toYear, int toMonth, int toDay) {

		int fromDate = Album.sortIntForDate(year, month, day);
		int toDate = Album.sortIntForDate(toYear, toMonth, toDay);

		String formatFrom = formatDate(year, month, day, true);
		String formatTo = formatDate(toYear, toMonth, toDay, true);

		// If either end is unknown, or the start sorts after the end, only the start is returned,
		// or the unknown-year text if the start is unknown too. For example, 2014 to (0, 0, 0)
		// gives "2014".
		if (formatFrom == null || formatTo == null || fromDate > toDate) {
			return formatFrom != null ? formatFrom : StringsLocalizer.Localize("Unknown year");
		}

		return formatFrom + " - " + formatTo;
	}

	public static String formatDateRangeAndReturnNullIfEmpty(NSDictionary metadata) {
	
		if (metadata == null) {
			return null;
		}

		if (!metadata.containsKey("Year")) {
			return null;
		}

		// A present Year of 0 gives an empty string, while null means no metadata or no Year key;
		// formatDateRange below turns both into the unknown-year text.
		if (getInt(metadata, "Year") == 0) {
			return "";
		}
		
		return formatDateRange(getInt(metadata, "Year"), getInt(metadata, "Month"), getInt(metadata, "Day"), 
				getInt(metadata, "ToYear"), getInt(metadata, "ToMonth"), getInt(metadata, "ToDay"));
	}

	public static String formatDateRange(NSDictionary metadata) {

		String result = formatDateRangeAndReturnNullIfEmpty(metadata); 
		if (result == null || result.length() == 0) {
			result = StringsLocalizer.Localize("Unknown year");
		}
		
		return result;
	}
}
