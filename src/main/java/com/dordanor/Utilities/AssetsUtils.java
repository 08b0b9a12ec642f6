package com.dordanor.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for loading assets.
 */
public class AssetsUtils {
    private AssetsUtils() {
    }

    /**
     * Open an asset using ACCESS_STREAMING mode.  This provides access to files
     * that have been bundled with an application as assets -- that is,
     * files placed in to the "assets" directory.
     * @param context     Context with resources
     * @param path        The name of the asset to open.  This name can be
     *                    hierarchical.
     * @param formatArgs  Arguments to be substituted
     * @return            json string
     */
    public static String loadJsonFromAssets(final Context context, final String path, Object... formatArgs) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(path);
            // available() is used as the full length, so the whole asset is assumed to arrive in
            // one read.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);     
        } catch (IOException ex) {
            ex.printStackTrace();
            // Callers get null on any read failure, not an exception.
            return null;
        }
        // Formatting runs only when arguments are given, so a literal '%' in a plain load is left
        // untouched.
        if(formatArgs != null && formatArgs.length > 0) {
            json = String.format(json, formatArgs);
        }
        return json;
    }

    /**
     * Open an asset using ACCESS_STREAMING mode.  This provides access to files
     * that have been bundled with an application as assets -- that is,
     * files placed in to the "assets" directory.
     * @param context     Context with resources
     * @param path        The name of the asset to open.  This name can be
     *                    hierarchical.
     * @param textPatterns A map of [textArg, actualText] to be replace in the source json
     * @return            json string with replacement patterns applied
     */
    public static String loadJsonFromAssets(final Context context, final String path,
            Map<String, String> textPatterns) {
        String json = loadJsonFromAssets(context, path);
        if(json==null)
            return null;
        Entry<String, String> entry;
        // Keys are regular expressions passed to replaceAll, so metacharacters in a key need
        // escaping; replacements apply in map iteration order.
        for(Iterator<Entry<String, String>> it = textPatterns.entrySet().iterator(); it.hasNext();) {
            entry = it.next();
            json = json.replaceAll(entry.getKey(), Matcher.quoteReplacement(entry.getValue()));
        }
        return json;
    }

    public static Bitmap loadImageFromAssets(final Context context, final String path) {
        Bitmap bitmap = null;

        // Check if this is a path to a file on the file system
        try {
            File file = new File(path);
            // Only absolute paths are tried on disk; anything else, or a failed decode, falls back
            // to assets.
            if (file.isAbsolute()) {
                bitmap = BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
            bitmap = null;
        }
        
        // If the file was not found or was not a file, fallback to assets
        if (bitmap == null) {
            try {
                String actualPath = path;
                // A name without a .png or .jpg suffix is taken to be a .jpg asset, e.g. "bg"
                // opens "bg.jpg".
                if(!actualPath.endsWith(".png") && !actualPath.endsWith(".jpg")) {
                    actualPath += ".jpg";
                }
                InputStream is = context.getResources().getAssets().open(actualPath);
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception ex) {
                // Any failure leaves the bitmap null, so the caller sees null.
                try {
                    ex.printStackTrace();
                } catch (Exception ex2) {
                    return null;
                }
            }
        }

        return bitmap;
    }
    
    public static int getDrawableIdFromName(final Context context, final String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static String extractStringArrFromJson(final JSONObject tip, final String property) {
        return extractStringArrFromJson(tip, property, STRING_BR);
    }
    
    /**
     * A plain string value is returned as is; an array is localized item by item and joined with
     * the separator.
     */
    public static String extractStringArrFromJson(final JSONObject tip, final String property, final String separator) {
        try {
            Object arr = tip.get(property);
            if(arr instanceof String) {
                return (String)arr;
            }
            else if(arr instanceof JSONArray) {
                JSONArray jsonCaptions = (JSONArray)arr;
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < jsonCaptions.length(); i++) {
                    sb.append(StringsLocalizer.localize(jsonCaptions.optString(i)));
                    sb.append(separator);
                }
                // Drops the trailing separator; an empty array would have nothing to drop.
                if(jsonCaptions.length() > 0) {
                    sb.delete(sb.length()-separator.length(), sb.length());
                }
                return sb.toString();
            }
        } catch (JSONException e) {}
        Log.w("AssetUtils", "Unable to extract String for key '" + property + "' from json " + tip.toString());
        // A missing key or an unexpected value type yields an empty string, not null.
        return "";
    }
        
    /**
     * Returns the index of the caption whose Start <= msec < End, or -1; entries missing either
     * bound are skipped.
     */
    public static int getSubtitleForPosition(final JSONArray captions, int msec) {
        if(captions == null || msec < 0) {
            return -1;
        }
        JSONObject caption;
        int caption_start;
        int caption_end;
        // slow, linear search should do
        for(int i = 0; i < captions.length(); i++) {
            caption = captions.optJSONObject(i);
            if(caption == null) {
                continue;
            }
            caption_start = caption.optInt("Start", -1);
            caption_end = caption.optInt("End", -1);
            if(caption_start < 0 || caption_end < 0) {
                continue;
            }
            if(caption_start<= msec && caption_end > msec) {
                return i; // got caption ID here
            }
        }
        return -1;
    }

    private static final String STRING_BR = "<br>";
    
    public static class JsonKeys {
        private JsonKeys() {
        }
        
        public static final String TITLE = "Title";
        public static final String CAPTIONS = "Captions";
        public static final String TIPS = "Tips";
        public static final String TIP = "Tip";
        public static final String STYLE = "Style";
        public static final String SCROLL = "Scroll";
        public static final String PADDING = "Padding";
        public static final String VIDEO = "Video";
        public static final String IMAGE = "Image";
        public static final String TEXT = "Text";
        public static final String TEXT_ARG = "TextArg";
    }
}
