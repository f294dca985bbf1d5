/*
 * Shared helpers for the backup code: a progress listener type with a no-op version, a string
 * stack that compares its contents against a reference path, an int and string mapping for
 * booleans, UTC timestamp formatting and parsing, content-provider column discovery, a cursor end
 * check and an XML 1.0 character test.
 */
package app.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

public final class Utils
{
	/**
	 * Receives row-count progress and a final completion call.
	 */
	public static interface Listener
	{
		void onProgress(int p_processedRowCount);

		void onDone();
	}

	public static final class NoOpListener implements Utils.Listener
	{
		@Override
		public final void onProgress(int p_processedRowCount)
		{
		}

		@Override
		public final void onDone()
		{
		}
	}

	public static final class PathStack extends Stack<String>
	{
		/**
		 * True only when the stack holds exactly the reference elements, bottom first: [a, b]
		 * matches [a, b] but not [a].
		 */
		public final boolean startsWith(String[] p_reference)
		{
			if (size() != p_reference.length)
			{
				return false;
			}

			for (int i = p_reference.length; --i >= 0;)
			{
				if (!get(i).equals(p_reference[i]))
				{
					return false;
				}
			}

			return true;
		}

		/**
		 * Compares the top of the stack with the reference: for stack [a, b, c] and reference [b,
		 * c], startIdx is 1, so positions 1 and 2 are checked; an empty reference always matches.
		 */
		public final boolean endsWith(String[] p_reference)
		{
			int startIdx = size() - p_reference.length;

			if (startIdx < 0)
			{
				return false;
			}

			for (int i = p_reference.length; --i >= 0;)
			{
				if (!get(i + startIdx).equals(p_reference[i]))
				{
					return false;
				}
			}

			return true;
		}
	}

	private static final String TAG = Utils.class.getName();

	/**
	 * The two maps are filled separately, so every entry must be put in both directions.
	 */
	public static final class BidiMap
	{
		final HashMap<Integer, String> intToString = new HashMap<Integer, String>();
		final HashMap<String, Integer> stringToInt = new HashMap<String, Integer>();
	}

	/**
	 * Gives strings such as "19700101-000000" for epoch 0, always in UTC whatever the device zone;
	 * this single instance serves both parseDate and formatDate.
	 */
	private static SimpleDateFormat dateFormat;
	public static final BidiMap BOOL_MAPPING;

	static
	{
        dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        BOOL_MAPPING = new BidiMap();
        BOOL_MAPPING.intToString.put(0, "false");
        BOOL_MAPPING.stringToInt.put("false", 0);
        BOOL_MAPPING.intToString.put(1, "true");
        BOOL_MAPPING.stringToInt.put("true", 1);
	}

	/**
	 * Returns epoch milliseconds, or null for null input or, after logging, for unparseable input.
	 */
	public static Long parseDate(String p_date)
	{
		if (p_date == null)
		{
			return null;
		}

        try
        {
            return dateFormat.parse(p_date).getTime();
        }
        catch (ParseException ex)
        {
			Log.e(TAG, "Unable to parse date: \"" + p_date + "\".", ex);
			return null;
        }
	}

	public static String formatDate(long p_millis)
	{
		Calendar cal;

		cal = Calendar.getInstance();
		cal.setTimeInMillis(p_millis);
		
		return dateFormat.format(cal.getTime());
	}
	
	static HashSet getColumnNames(Uri p_uri, ContentResolver p_contentResolver)
	{
		HashSet colNames = new HashSet();
		// The selection "0 = 1" matches no rows, so the query returns only the column schema.
		Cursor cursor = p_contentResolver.query(p_uri, null, "0 = 1", null, null);
		Collections.addAll(colNames, cursor.getColumnNames());
		cursor.close();
		return colNames;
	}

	static HashSet getColumnNamesFrom(Uri p_uri, ContentResolverHelper p_helper)
	{
		HashSet colNames = new HashSet();
		Cursor cursor = p_helper.query(p_uri, null, "0 = 1", null, null);
		Collections.addAll(colNames, cursor.getColumnNames());
		cursor.close();
		return colNames;
	}

	/**
	 * Moves past the last row: for 5 rows the cursor is moved to position 5, and any other
	 * resulting position throws.
	 */
	public static void verifyCursorAtEnd(Cursor p_cursor)
	{
		int rowCount = p_cursor.getCount();
		p_cursor.moveToPosition(rowCount);

		if (p_cursor.getPosition() != rowCount)
		{
			throw new RuntimeException();
		}
	}

	static boolean hasInvalidXmlChar(String p_string)
	{
		char ch;

		// Each UTF-16 char is checked alone, so surrogate halves (0xD800 to 0xDFFF) fall outside
		// the allowed ranges and any supplementary character is reported; an empty string returns
		// false.
		for (int i = 0; i < p_string.length(); i++)
		{
			ch = p_string.charAt(i);

			// Anything outside the character ranges allowed by XML 1.0 is invalid
            if(!(ch >= 0x0020 && ch <= 0xD7FF) &&
                !(ch == 0x0009 || ch == 0x000A || ch == 0x000D) &&
                !(ch >= 0xE000 && ch <= 0xFFFD)
            )
			{
				return true;
			}
		}

		return false;
	}
}
