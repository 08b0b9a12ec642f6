/*
 * Loads a table of localized UI strings from a Localizable.strings asset chosen by the device
 * language and looks keys up in it, with helpers for the user's country and for local digits. Init
 * must run before Localize or localize, since both read the static table it fills. A missing key
 * returns the key itself, and "%@" placeholders become Java's "%s".
 */
package com.dordanor.Utilities;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dordanor.Application;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

public class StringsLocalizer 
{
	/**
	 * Key-to-text table, replaced by a fresh one on every Init.
	 */
	static Dictionary<String, String> mStrings;
	/**
	 * Language code chosen by Init, such as "he" or "zh-Hans"; Localize also reads it to switch
	 * digits for Arabic.
	 */
	static String mLang = null;
	
	/**
	 * Android N and later report a locale list and the first entry is used; older versions expose
	 * a single locale field.
	 */
	private static Locale getCurrentLocale(Context context) {
		Locale locale;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = context.getResources().getConfiguration().getLocales().get(0);
		}
		else {
			locale = context.getResources().getConfiguration().locale;
		}
		return locale;
	}
	
	/**
	 * Tries the SIM's country, then the current locale's country, then "US", ignoring any
	 * exception; the result is upper-cased, so a SIM code "gb" yields "GB".
	 */
	public static String findUserCountry(Context context) {
		String userCountry = null;
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) userCountry = tm.getSimCountryIso();
			if (userCountry == null || userCountry.length() == 0) {
				userCountry = getCurrentLocale(context).getCountry();
			}
		}
		catch(Exception e) {
		
		}
		if (userCountry == null || userCountry.length() == 0) {
			userCountry = "US";
		}
		return userCountry.toUpperCase();
	}
	
	public static void Init(Context context)
	{
		try
		{
			mStrings = new Hashtable<String, String>();
			mLang = java.util.Locale.getDefault().getLanguage().toLowerCase();
			// Java reports Hebrew with the legacy code "iw", while the asset folder uses "he".
			if (mLang.equalsIgnoreCase("iw"))
				mLang = "he";
			// Chinese takes the script as a suffix, such as "zh-Hant"; an empty script picks
			// Simplified for country CN and Traditional for any other country.
			if (mLang.equalsIgnoreCase("zh")){
				mLang = mLang + "-" + java.util.Locale.getDefault().getScript();
				if(java.util.Locale.getDefault().getScript()!= null && java.util.Locale.getDefault().getScript().equalsIgnoreCase(""))
					if(Locale.getDefault().getCountry() != null  && Locale.getDefault().getCountry().equalsIgnoreCase("CN"))
						mLang = "zh-Hans";
					else
						mLang = "zh-Hant";
			}

			Log.d("StringsLocalizer", "loading strings for lang " + mLang);
				
			// A missing language folder falls back to the Base folder.
			String path = "texts/" + mLang +".lproj/Localizable.strings";
			InputStream is;
			try {
				is = context.getAssets().open(path);
			}
			catch(Exception e) {
				is = context.getAssets().open("texts/Base.lproj/Localizable.strings");
			}
			BufferedReader reader = new BufferedReader (new InputStreamReader(is));
			String line = reader.readLine();
			

			while (line != null)
			{
				// "Language" = "Language"; // App language setting
				int sep = line.indexOf("\" = \"");
				// Example: the line "Hi" = "a \"b\""; // note yields key Hi and value a "b": the
				// leading quote, the comment, the semicolon and the closing quote are stripped,
				// then escaped quotes are unescaped.
				if (sep > 0)
				{
					String key = line.substring(0, sep).trim();
					if (key.startsWith("\""))
						key = key.substring(1);
					String val = line.substring(sep+5).trim();
					int end = val.indexOf('"');
					// Skips escaped quotes to find the closing one, so a "//" inside the value is
					// not taken for a comment.
					while (end > 0 && val.charAt(end - 1) == '\\')
						end = val.indexOf('"', end + 1);
					sep = val.indexOf("//", Math.max(end, 0));
					if (sep > 0)
						val = val.substring(0, sep).trim();
					if (val.endsWith(";"))
						val = val.substring(0, val.length() - 1).trim();
					if (val.endsWith("\""))
						val = val.substring(0, val.length() - 1).trim();
					
					key = key.replace("\\\"", "\"");
					val = val.replace("\\\"", "\"");
					
					mStrings.put(key, val);
				}
				
				line = reader.readLine();				
			}
		}
		catch (Exception e)
		{
			Log.d("StringsLocalizer", e.toString());
		}
		
	}

	public static String toLocalDigits(String str)
	{
		try
		{
			// Each English digit 0 to 9 is replaced by the default locale's form, then heading
			// tags such as "<h1" and "</h1" get their English digit back so the HTML stays valid;
			// an exception returns the string as converted so far.
			for (int i = 0; i < 10; ++i)
			{
				String d = String.format(Locale.ENGLISH,"%d", i);
				String ld = String.format("%d", i);
				str = str.replaceAll(d, ld);
				str = str.replaceAll("<h" + ld, "<h" + d);
				str = str.replaceAll("</h" + ld, "</h" + d);
			}
		}
		catch(Exception e)
		{

		}

		return str;
	}
	
	public static String Localize( String key )
	{
		if (key == null)
			return null;
		
		String val = mStrings.get(key);
		if (val != null)
		{
			// Store names are rewritten to Google Play and {APP} becomes the localized app name,
			// only for keys found in the table.
			val = val.replace("iTunes", "Google Play");
			val = val.replace("AppStore", "Google Play");
			val = val.replace("App Store", "Google Play");
			val = val.replace("{APP}", Application.getLocalizedName());
			if (StringsLocalizer.getLang().startsWith("ar"))
			{
				val = toLocalDigits(val);
			}
		}
		
		if (val != null)
			return val.replace("%@", "%s");
		else
			return key.replace("%@", "%s");
	}
	
	public static String localize(String key, Object... args)
	{
		try
		{
			// Without arguments no formatting happens, so a literal "%" survives; a formatting
			// failure logs the key and returns an empty string.
			if (args.length == 0)
				return Localize(key);
			return String.format(Localize(key), args);
		}
		catch(Exception e)
		{
			Log.e("StringsLocalizer", String.format("bad string %s", key));
			return "";
		}
	}
	
	public static String getLang()
	{
		return mLang;
	}

}
