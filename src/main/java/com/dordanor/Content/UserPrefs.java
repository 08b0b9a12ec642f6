/*
 * Keeps one user's preferences in memory as a JSON object, backed by a per-user JSON file in the
 * library folder. The constructor loads the file, then starts a daemon timer that writes the
 * object back whenever a change has marked it dirty. Every read and write locks the instance, so
 * the timer thread and callers share one consistent object. reload replaces the object with the
 * file's contents, and flush either writes the file or deletes it.
 */
package com.dordanor.Content;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.iOSTime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPrefs {

    /**
     * Used both as the first delay and as the period: the first automatic write can come ten
     * seconds after construction, then every ten seconds.
     */
    private static final long FLUSH_DELAY_MS = 10000;

    public enum SortMethod {
        SORT_YEAR,
        SORT_TIME,
        SORT_NAME;
    }

    public static final String LOCAL_PREFS_ALBUMS_SORT = "AlbumsSort";

    private final File mFile;
    private JSONObject mJSONObject;
    /**
     * Set by every mutating call and cleared only once a flush succeeds on disk, so a failed write
     * is tried again on the next timer tick.
     */
    private boolean mDirty;
    private Timer mFlushTimer;

    UserPrefs(Library library, String user) {
        // A null user maps to the shared name: user "guest" gives guestPrefs.json, and null gives
        // DefaultPrefs.json.
        mFile = new File(library.getPath(), (user != null ? user : "Default") + "Prefs.json");
        reload();
        startAutoFlush();
    }

    UserPrefs(Library library) {
        this(library, null);
    }

    public void startAutoFlush() {
        synchronized (this) {
            if (mFlushTimer == null) {
                // Passing true makes the timer thread a daemon, so it does not keep the process
                // alive. Calling this while a timer already runs does nothing.
                mFlushTimer = new Timer(true);
                mFlushTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        flush();
                    }
                }, FLUSH_DELAY_MS, FLUSH_DELAY_MS);
            }
        }
    }

    public void stopAutoFlush() {
        synchronized (this) {
            if (mFlushTimer != null) {
                // Cancelling does not flush, so changes made since the last tick stay in memory
                // until flush is called.
                mFlushTimer.cancel();
                mFlushTimer = null;
            }
        }
    }

    public void reload() {
        synchronized (this) {
            try {
                mJSONObject = new JSONObject(FileUtils.loadString(mFile.getAbsolutePath()));
            } catch (Exception x) {
                // A missing, unreadable or malformed file leaves an empty object instead of
                // failing, and the dirty flag keeps its previous value.
                mJSONObject = new JSONObject();
            }
        }
    }

    public void flush() {
        synchronized (this) {
            if (mJSONObject != null && mDirty) {
                // An empty object, for example after clear, removes the file rather than writing
                // "{}". When delete returns false the flag stays set, so the next tick tries
                // again.
                if (mJSONObject.length() == 0) {
                    if (mFile.delete()) mDirty = false;
                } else {
                    if (FileUtils.storeString(mJSONObject.toString(), mFile)) mDirty = false;
                }
            }
        }
    }

    public void put(String key, String value) {
        // Empty strings become null, and org.json removes a key whose new value is null, so
        // put(key, "") acts like remove(key).
        if ((value == null) || (value.length() <= 0)) value = null;
        synchronized (this) {
            try {
                mJSONObject.put(key, value);
            } catch (Exception e) {/* Ignore */
            }
            mDirty = true;
        }
    }

    public void put(String key, boolean value) {
        synchronized (this) {
            try {
                mJSONObject.put(key, value);
            } catch (Exception e) {/* Ignore */
            }
            mDirty = true;
        }
    }

    public void put(String key, int value) {
        synchronized (this) {
            try {
                mJSONObject.put(key, value);
            } catch (Exception e) {/* Ignore */
            }
            mDirty = true;
        }
    }

    public void put(String key, long value) {
        synchronized (this) {
            try {
                mJSONObject.put(key, value);
            } catch (Exception e) {/* Ignore */
            }
            mDirty = true;
        }
    }

    public void put(String key, double value) {
        synchronized (this) {
            try {
                // org.json rejects NaN and infinite doubles with an exception, which is swallowed
                // here. The key keeps its old value, but the object is still marked dirty.
                mJSONObject.put(key, value);
            } catch (Exception e) {/* Ignore */
            }
            mDirty = true;
        }
    }

    public void put(String key, Date value) {
        put(key, iOSTime.dateToDouble(value));
    }

    public void put(String key, Object value) {
        // Dispatches on the runtime type. Float widens to the double overload, while Long, other
        // Number types and any unlisted class reach the RuntimeException.
        if (value instanceof String) put(key, (String) value);
        else if (value instanceof Integer) put(key, (int) value);
        else if (value instanceof Float) put(key, (float) value);
        else if (value instanceof Double) put(key, (double) value);
        else if (value instanceof Boolean) put(key, (boolean) value);
        else if (value instanceof Date) put(key, (Date) value);
        else
            throw new RuntimeException("Unsupported prefs type: " + value.getClass().getName());
    }

    public void remove(String key) {
        synchronized (this) {
            mJSONObject.remove(key);
            mDirty = true;
        }
    }

    public void clear() {
        synchronized (this) {
            mJSONObject = new JSONObject();
            mDirty = true;
        }
    }

    public String getString(String key, String defval) {
        synchronized (this) {
            return mJSONObject.optString(key, defval);
        }
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public boolean getBoolean(String key, boolean defval) {
        synchronized (this) {
            return mJSONObject.optBoolean(key, defval);
        }
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public int getInt(String key, int defval) {
        synchronized (this) {
            return mJSONObject.optInt(key, defval);
        }
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public long getLong(String key, long defval) {
        synchronized (this) {
            return mJSONObject.optLong(key, defval);
        }
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public double getDouble(String key, double defval) {
        synchronized (this) {
            return mJSONObject.optDouble(key, defval);
        }
    }

    public double getDouble(String key) {
        return getDouble(key, 0.0);
    }

    public float getFloat(String key, float defval) {
        // Floats are stored as JSON numbers, so values go through double. For example, 0.1f saved
        // through put(Object) is held as a double and narrows back to the same float here.
        return (float) getDouble(key, (double) defval);
    }

    public float getFloat(String key) {
        return getFloat(key, 0F);
    }

    public Date getDate(String key, Date defval) {
        synchronized (this) {
            // Presence alone decides whether the default is used. A key holding a non-number still
            // reaches dateFromDouble, with optDouble giving NaN.
            if (mJSONObject.has(key)) {
                return iOSTime.dateFromDouble(mJSONObject.optDouble(key));
            } else return defval;
        }
    }

    public Date getDate(String key) {
        return getDate(key, null);
    }

    public String getDateString(String key) {
        Date d = getDate(key);
        if (d != null) {
            // DateFormat.getInstance uses the default locale's short date and time style, so the
            // text differs between devices.
            return SimpleDateFormat.getInstance().format(d);
        } else return null;
    }

    public boolean hasKey(String key) {
        synchronized (this) {
            return mJSONObject.has(key);
        }
    }

    public int increment(String key, int delta) {
        // A missing key counts as 0: increment("runs", 3) on an empty object stores and returns 3.
        int newValue = getInt(key) + delta;
        put(key, newValue);
        return newValue;
    }

    public int increment(String key) {
        return increment(key, 1);
    }

    public boolean contains(String key) {
        synchronized (this) {
            return mJSONObject.has(key);
        }
    }

    @Override
    public String toString() {
        try {
            // Indents 3 spaces per level. reload always assigns an object, in both its try and its
            // catch branch.
            return mJSONObject != null ? mJSONObject.toString(3) : "No Json object";
        } catch (JSONException e) {
            return "Error in Json: " + e.getMessage();
        }
    }
}
