/*
 * Converts an org.json object tree into plist objects: strings stay strings, every number becomes
 * a double, nested objects become NSDictionary and arrays become NSArray, built recursively.
 */
package com.dordanor.Utilities;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NSUtils {
    private NSUtils() {
        // empty
    }

    public static NSDictionary fromJson(JSONObject object){
        NSDictionary customDictionary = new NSDictionary();
        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()){
            String k = keysItr.next();
            // A key whose value fails to convert is logged and left out, and the remaining keys
            // are still converted.
            try {
                Object v = fromValue(object.get(k));
                customDictionary.put(k,v);
            } catch (Exception e){
                Log.d("jdoe", e.toString());
            }
        }
        return customDictionary;
    }

    private static Object fromValue(Object value) throws JSONException {
        if (value instanceof String){
            return value;
        } else if (value instanceof Number){
            // Integers also become doubles, so a JSON 3 is stored as 3.0.
            return ((Number)value).doubleValue();
        } else if (value instanceof JSONObject){
            return fromJson((JSONObject)value);
        } else if (value instanceof JSONArray){
            JSONArray array = (JSONArray)value;
            int length = array.length();
            NSArray customArray = new NSArray(length);
            for (int i = 0 ; i < length; i++){
                 customArray.setValue(i,fromValue(array.get(i)));
            }
            return customArray;
        } else {
            // Booleans and JSONObject.NULL fall through to null.
            return null;
        }
    }
}
