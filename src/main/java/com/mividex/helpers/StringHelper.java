package com.mividex.helpers;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class StringHelper {
	private static final String TAG = "StringHelper";
	static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Timestamps with a literal 'T' between date and time and no zone field, so they are read in
	 * the device's default time zone.
	 */
	private static SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private static final String NOW = "Just now";
	private static final String AGO = "ago";
	private static final String DAYS = "day";
	private static final String HOURS = "hour";
	private static final String MINUTES = "minute";

	//Static methods

	public static Date getDate(String string) {
		// Stays null when the string does not match the pattern; the exception is only printed.
		Date d = null;
		try {
            d = dateFormat.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
        }
		return d;
	}
	/**
	 * This method returns current date in UTC timezone;
	 * @return Date instance
	 */
	public static Date GetUTCdatetimeAsDate()
	{
		//note: doesn't check for null
		return StringDateToDate(GetUTCdatetimeAsString());
	}    

	/**
	 * This method returns current date in UTC timezone in a string format
	 * @return String representation of the date in UTC timezone;
	 */
	public static String GetUTCdatetimeAsString()
	{
		// A new formatter on every call, set to UTC, so the result is the current instant as
		// "yyyy-MM-dd HH:mm:ss" in UTC.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}


	/**
	 * This method converts string representation of the date in UTC timezone 
	 * to a Date instance
	 * @param StrDate
	 * @return Date instance
	 */
	public static Date StringDateToDate(String StrDate)
	{
		Date dateToReturn = null;
		// Same pattern as GetUTCdatetimeAsString, but this formatter keeps the default time zone;
		// a mismatch returns null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try
		{
			dateToReturn = dateFormat.parse(StrDate);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return dateToReturn;
	}

	/**
	 * Picks the largest unit under a week and rounds, so 90 minutes (5,400,000 ms / 3,600,000)
	 * becomes "2 hours ago". Under a minute, including a negative difference, is "Just now". A
	 * week or more prints the medium locale date.
	 */
	public static String getAgo(Date date){
		Date now = StringHelper.GetUTCdatetimeAsDate();

		long ti = now.getTime() - date.getTime();

		float minute_interval = 1000 * 60;
		float hour_interval = minute_interval * 60;
		float day_interval = hour_interval * 24;
		float week_interval = day_interval * 7;


		String unit = null;

		int i = 0;

		if (ti >= minute_interval && ti < hour_interval) {
			i = Math.round(ti/(minute_interval));
			unit = StringHelper.MINUTES;
		} else if (ti >= hour_interval && ti < day_interval) {
			i = Math.round(ti/(hour_interval));
			unit = StringHelper.HOURS;
		} else if (ti >= day_interval && ti < week_interval) {
			i = Math.round(ti/(day_interval));
			unit = StringHelper.DAYS;
		}

		String s = null;
		if (unit != null){
			// Plural only for counts above 1; a count of exactly one day reads "Yesterday" instead
			// of "1 day ago".
			if (i > 1){
				unit = unit + "s";
			}
			if (i > 1) {
				s = i + " " + unit + " " + StringHelper.AGO;
			} else {
				if (unit.equals(StringHelper.DAYS)) {
					s = "Yesterday";
				} else {
					s = i + " " + unit + " " + StringHelper.AGO;
				}
			}
		} else {
			if (ti < minute_interval) {
				s = StringHelper.NOW;
			} else {
				s = DateFormat.getDateInstance(DateFormat.MEDIUM).format((date));
			}
		}
		return s;
	}
}
