package com.dordanor.Utilities;

import java.util.Date;

public class iOSTime {
	/**
	 * Seconds between the Unix epoch and 2001-01-01, the reference date of these timestamps.
	 */
	public static final long kCFAbsoluteTimeIntervalSince1970 = 978307200L;
	public static double getTimestampDouble() {
		return System.currentTimeMillis() / 1000.0 - kCFAbsoluteTimeIntervalSince1970;
	}

	public static Date dateFromTimestamp(long i) {
		// Whole seconds only; e.g. 0 gives 2001-01-01T00:00:00 UTC.
		return new Date(1000L * (i + kCFAbsoluteTimeIntervalSince1970));
	}

	public static long getTimestamp() {
		// Casting truncates toward zero, dropping any fraction of a second.
		return (long) getTimestampDouble();
	}

	/**
	 * Converts a {@link java.util.Date} to double representing an iOS time stamp.
	 * @param d the date to convert.
	 * @return timestamp representing the given date in iOS timestamp (double seconds interval since 2001-01-01)
	 */
	static public double dateToDouble(Date d) {
		return d.getTime() / 1000.0 - kCFAbsoluteTimeIntervalSince1970;
	}

	public static Date dateFromDouble(double i) {
		return new Date((long) (1000. * (i + kCFAbsoluteTimeIntervalSince1970)));
	}

	public static long getTimestampMillis()
	{
		return System.currentTimeMillis() - ((long) kCFAbsoluteTimeIntervalSince1970) * 1000L;
	}
}
