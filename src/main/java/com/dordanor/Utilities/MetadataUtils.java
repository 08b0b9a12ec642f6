/*
 * Reads and compares metadata stored in plist NSDictionary objects: title, date range, place,
 * friends and audio fields. Missing keys read as 0 or null, and a missing text value is treated
 * like an empty one.
 */
package com.dordanor.Utilities;

import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.HashSet;
import java.util.Set;

public class MetadataUtils {

    public static final String KEY_TITLE = "Title";
    public static final String KEY_YEAR = "Year";
    public static final String KEY_MONTH = "Month";
    public static final String KEY_DAY = "Day";
    public static final String KEY_TO_YEAR = "ToYear";
    public static final String KEY_TO_MONTH = "ToMonth";
    public static final String KEY_TO_DAY = "ToDay";
    public static final String KEY_PLACE = "Place";
    public static final String KEY_PLACE_NAME = "name";
    public static final String KEY_FRIENDS = "Friends";
    public static final String KEY_AUDIO_FILE = "AudioFile";
    public static final String KEY_AUDIO_LENGTH = "AudioLength";
    public static final String KEY_AUDIO_TIMESTAMP = "AudioTimestamp";

    private MetadataUtils() {
        // empty
    }

    /**
     * A missing key reads as 0, so an absent field and an explicit 0 compare equal. A value that
     * is not an NSNumber throws ClassCastException.
     */
    public static int getInt(NSDictionary input, String key) {
        return input.containsKey(key) ? ((NSNumber) input.get(key)).intValue() : 0;
    }

    private static String getString(NSDictionary input, String key) {
        // Returns null for a missing key; a value that does not convert to a String throws
        // ClassCastException.
        return input.containsKey(key) ? ((String) input.get(key).toJavaObject()) : null;
    }

    /**
     * The place name is read from the nested Place dictionary's "name" entry. Any failure, such as
     * Place not being a dictionary or having no name, gives null.
     */
    public static String getLocation(NSDictionary input) {
        String location = null;
        try {
            if (input.containsKey(KEY_PLACE)) {
                location = (String) ((NSDictionary) input.get(KEY_PLACE)).get(KEY_PLACE_NAME).toJavaObject();
            }
        } catch (Exception e) {
        }

        return location;
    }

    /**
     * Returns null when there is no Friends key and an empty set for an empty array. Friend names
     * use the same "name" key as places. If an entry fails partway through, the names collected so
     * far are returned.
     */
    public static Set<String> getPeople(NSDictionary input) {
        Set<String> people = null;

        try {
            if (!input.containsKey(KEY_FRIENDS)) {
                return null;
            }

            people = new HashSet<>();

            NSArray friends = (NSArray) input.get(KEY_FRIENDS);

            int numFriends = friends != null ? friends.count() : 0;

            for (int i = 0; i < numFriends; i++) {
                NSDictionary friend = (NSDictionary) friends.objectAtIndex(i);

                String name = (String) friend.get(KEY_PLACE_NAME).toJavaObject();

                people.add(name);
            }
        } catch (Exception e) {
        }


        return people;
    }

    /**
     * null and "" count as equal, so an empty title matches a missing one.
     */
    private static boolean compareString(String s1, String s2) {
        if (TextUtils.isEmpty(s1)) {
            return TextUtils.isEmpty(s2);
        }

        return s1.equals(s2);
    }

    private static boolean compareNumber(NSDictionary d1, NSDictionary d2, String key) {
        return getInt(d1, key) == getInt(d2, key);
    }

    /**
     * Every field is compared even after one differs, because &= does not short-circuit.
     */
    public static boolean isEqual(NSDictionary d1, NSDictionary d2) {
        if (d1 == null && d2 == null) {
            return true;
        }

        if (d1 == null || d2 == null) {
            return false;
        }

        boolean isEqual = true;

        isEqual &= compareString(getString(d1, KEY_TITLE), getString(d2, KEY_TITLE));
        isEqual &= compareNumber(d1, d2, KEY_YEAR);
        isEqual &= compareNumber(d1, d2, KEY_MONTH);
        isEqual &= compareNumber(d1, d2, KEY_DAY);
        isEqual &= compareNumber(d1, d2, KEY_TO_YEAR);
        isEqual &= compareNumber(d1, d2, KEY_TO_MONTH);
        isEqual &= compareNumber(d1, d2, KEY_TO_DAY);
        isEqual &= compareString(getLocation(d1), getLocation(d2));

        Set<String> friends1 = getPeople(d1);
        Set<String> friends2 = getPeople(d2);

        // A missing Friends list matches an empty one when it is on the left, and a null on the
        // left also matches a null on the right.
        isEqual &= (friends1 == null) ? (friends2 == null || friends2.size() == 0) : friends1.equals(friends2);
        isEqual &= compareString(getString(d1, KEY_AUDIO_FILE), getString(d2, KEY_AUDIO_FILE));
        isEqual &= compareNumber(d1, d2, KEY_AUDIO_LENGTH);
        isEqual &= compareNumber(d1, d2, KEY_AUDIO_TIMESTAMP);

        return isEqual;
    }
}
