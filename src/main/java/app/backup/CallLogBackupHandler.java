/*
 * Backs up the Android call log to an XML document and restores it from one. writeTo queries the
 * call log through a wrapping content URI, which carries the real call log URI in its "uri" query
 * parameter. It writes a calls root with a count attribute and one call element per row, ordered
 * by date, using readable names for codes that have a mapping. readFrom parses the same format
 * with a pull parser and issues a delete through the wrapping URI when it meets the root. It fills
 * a CallEntry from each call start tag and inserts it as a row at the matching end tag. Both
 * directions call queryColumnNames first, so optional columns are only read or written when the
 * device's call log has them.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stateless apart from the static lookup tables, so one instance can serve any number of backups
 * and restores.
 */
public final class CallLogBackupHandler implements ExtraInfo.DataHandler {
	private static final String logTag = CallLogBackupHandler.class.getName();

	/**
	 * Assumed column set used only when column detection throws; every optional column that the
	 * read and write paths check for is listed here, so a failed detection makes both paths try
	 * all of them.
	 */
	private static final String[] defaultColumns = { CallLog.Calls.IS_READ, CallLog.Calls.COUNTRY_ISO, CallLog.Calls.GEOCODED_LOCATION, CallLog.Calls.VOICEMAIL_URI };

	/**
	 * Holds the values of one call element between its start tag and its end tag; readFrom keeps
	 * at most one alive at a time in its local current variable.
	 */
	static final class CallEntry {
		public String cachedName;
		public String cachedNumberLabel;
		/**
		 * Null when the backup has no cachedNumberType attribute; the null is then put into the
		 * row as is.
		 */
		public Integer numberType;
		public long date;
		public long duration;
		public int isNew;
		public String number;
		public int type;
		public String country, geoLocation, voicemailUri;
		/**
		 * Null when the backup has no isRead attribute, which writeTo produces when the column is
		 * missing or the value is null.
		 */
		public Integer isRead;

		private CallEntry() {}
	}

	/**
	 * Every code needs both an intToString and a stringToInt entry, or values won't round-trip. Codes with no
	 * name are written as plain decimals by writeTo and parsed back by readFrom.
	 */
	private static final Utils.BidiMap callTypeMap = new Utils.BidiMap();
	static {
		// Example: a row with type MISSED_TYPE (3) is written as "missed", and "missed" is read
		// back as 3.
		callTypeMap.intToString.put(CallLog.Calls.INCOMING_TYPE, "incoming"); //$NON-NLS-1$ 
		callTypeMap.stringToInt.put("incoming", CallLog.Calls.INCOMING_TYPE); //$NON-NLS-1$ 
		callTypeMap.intToString.put(CallLog.Calls.OUTGOING_TYPE, "outgoing"); //$NON-NLS-1$ 
		callTypeMap.stringToInt.put("outgoing", CallLog.Calls.OUTGOING_TYPE); //$NON-NLS-1$ 
		callTypeMap.intToString.put(CallLog.Calls.MISSED_TYPE, "missed"); //$NON-NLS-1$ 
		callTypeMap.stringToInt.put("missed", CallLog.Calls.MISSED_TYPE); //$NON-NLS-1$ 
		callTypeMap.intToString.put(CallLog.Calls.VOICEMAIL_TYPE, "voicemail"); //$NON-NLS-1$ 
		callTypeMap.stringToInt.put("voicemail", CallLog.Calls.VOICEMAIL_TYPE); //$NON-NLS-1$ 
	}

	/**
	 * Names for the ContactsContract phone type codes stored in the cachedNumberType attribute,
	 * e.g. TYPE_MOBILE (2) becomes "mobile"; codes without an entry round-trip as decimals.
	 */
	private static final Utils.BidiMap phoneTypeMap = new Utils.BidiMap();
	static {
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_HOME, "home"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("home", CommonDataKinds.Phone.TYPE_HOME); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_MOBILE, "mobile"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("mobile", CommonDataKinds.Phone.TYPE_MOBILE); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_WORK, "work"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("work", CommonDataKinds.Phone.TYPE_WORK); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_FAX_WORK, "fax work"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("fax work", CommonDataKinds.Phone.TYPE_FAX_WORK); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_FAX_HOME, "fax home"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("fax home", CommonDataKinds.Phone.TYPE_FAX_HOME); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_PAGER, "pager"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("pager", CommonDataKinds.Phone.TYPE_PAGER); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_OTHER, "other"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("other", CommonDataKinds.Phone.TYPE_OTHER); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_CALLBACK, "callback"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("callback", CommonDataKinds.Phone.TYPE_CALLBACK); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_CAR, "car"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("car", CommonDataKinds.Phone.TYPE_CAR); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_COMPANY_MAIN, "company main"); //$NON-NLS-1$
		phoneTypeMap.stringToInt.put("company main", CommonDataKinds.Phone.TYPE_COMPANY_MAIN); //$NON-NLS-1$
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_ISDN, "isdn"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("isdn", CommonDataKinds.Phone.TYPE_ISDN); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_MAIN, "main"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("main", CommonDataKinds.Phone.TYPE_MAIN); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_OTHER_FAX, "other fax"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("other fax", CommonDataKinds.Phone.TYPE_OTHER_FAX); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_RADIO, "radio"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("radio", CommonDataKinds.Phone.TYPE_RADIO); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_TELEX, "telex"); //$NON-NLS-1$ 
		phoneTypeMap.stringToInt.put("telex", CommonDataKinds.Phone.TYPE_TELEX); //$NON-NLS-1$ 
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_TTY_TDD, "tty tdd"); //$NON-NLS-1$
		phoneTypeMap.stringToInt.put("tty tdd", CommonDataKinds.Phone.TYPE_TTY_TDD); //$NON-NLS-1$
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_WORK_MOBILE, "work mobile"); //$NON-NLS-1$
		phoneTypeMap.stringToInt.put("work mobile", CommonDataKinds.Phone.TYPE_WORK_MOBILE); //$NON-NLS-1$
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_WORK_PAGER, "work pager"); //$NON-NLS-1$
		phoneTypeMap.stringToInt.put("work pager", CommonDataKinds.Phone.TYPE_WORK_PAGER); //$NON-NLS-1$
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_ASSISTANT, "assistant"); //$NON-NLS-1$
		phoneTypeMap.stringToInt.put("assistant", CommonDataKinds.Phone.TYPE_ASSISTANT); //$NON-NLS-1$
		phoneTypeMap.intToString.put(CommonDataKinds.Phone.TYPE_MMS, "mms"); //$NON-NLS-1$
		phoneTypeMap.stringToInt.put("mms", CommonDataKinds.Phone.TYPE_MMS); //$NON-NLS-1$
	}

	/**
	 * Detects the columns that exist in the call log, querying the same URI that is used
	 * for the actual reads and writes. Falls back to a default set of columns if the
	 * detection query fails.
	 */
	private static HashSet queryColumnNames(ContentResolverHelper resolver) {
		// Only SQLiteException is caught; any other failure of the detection query reaches the
		// caller of readFrom or writeTo.
		try {
			Uri.Builder uri = CallLog.Calls.CONTENT_URI.buildUpon();
			// The voicemail parameter is added under the same permission check as in readFrom and
			// writeTo, so the detected columns belong to the same view of the call log that is
			// later read or written.
			if(Permissions.hasPermission("com.android.voicemail.permission.READ_WRITE_ALL_VOICEMAIL"))
				uri.appendQueryParameter("allow_voicemails", "true");
			return Utils.getColumnNamesFrom(uri.build(), resolver);
			
		} catch(SQLiteException e) {
			// Returns a fresh set each time, so callers may change it without affecting later
			// calls.
			android.util.Log.w(logTag, "Failed to detect column names (Samsung ROM bug?) => Assuming defaults.", e);
			HashSet<String> availableColumns = new HashSet<String>();
			Collections.addAll(availableColumns, defaultColumns);
			return availableColumns;
		}
	}

	/**
	 * Throws NumberFormatException when a type, cachedNumberType, isNew or isRead value is neither
	 * a known name nor a decimal, or when duration is absent or not a number.
	 */
	@Override
	public final void readFrom(InputStream in, Utils.Listener progress, Context context) throws IOException, XmlPullParserException {
		//Note: This code is NOT optimized at all. It should probably read everything to an in-memory structure, then do a bulk-insert at the end. Eh..

		final ContentResolver cr_ = context.getContentResolver();
		final ContentResolverHelper cr = new ContentResolverHelper(cr_);

		// Determined once per restore and then used for every inserted row.
		final Set<String> availableColumns = queryColumnNames(cr);

		final XmlPullParser xml = Xml.newPullParser();
		xml.setInput(in, "UTF-8");
		// Holds the names of the currently open tags; a tag's name is pushed at its start and
		// popped at its end, so the stack mirrors the element nesting.
		final Utils.PathStack stack = new Utils.PathStack();
		CallEntry current = null;

		final String[] callsPath = { "calls" };
		final String[] callPath = { "calls", "call" };

		boolean foundCalls = false;
		// Text, comments and other events fall through the switch untouched; only start and end
		// tags change the stack or the data.
		for(int event; (event = xml.next()) != XmlPullParser.END_DOCUMENT;) {
			switch(event) {
			case XmlPullParser.START_TAG: {
				final String tagName = xml.getName();
				stack.push(tagName);
				// The calls branch is tested before the call branch, and only the calls branch
				// sets foundCalls.
				if(stack.startsWith(callsPath)) {
					foundCalls = true;

					Uri.Builder uri = CallLog.Calls.CONTENT_URI.buildUpon();
					if(Permissions.hasPermission("com.android.voicemail.permission.READ_WRITE_ALL_VOICEMAIL"))
						uri.appendQueryParameter("allow_voicemails", "true");

					// The delete has no selection arguments and is issued when the root is
					// reached, before any call row is inserted, so rows already present are
					// handled before the restored ones arrive.
					cr.resolver.delete(android.net.Uri.parse("content://com.example.backupaddon.CP").buildUpon()
							.appendQueryParameter("uri", uri.build().toString()).build(), null, null);
					
					String countStr = xml.getAttributeValue(null, "count");
					// A missing count attribute is reported as -1; a non-numeric one throws
					// NumberFormatException.
					progress.onProgress(countStr != null ? Integer.parseInt(countStr) : -1);
				} else if(stack.startsWith(callPath)) {
					// Counted at the start of each call element, so a call whose insert is skipped
					// for voicemail still advances the progress.
					progress.onDone();
					current = new CallEntry();
					current.cachedName = xml.getAttributeValue(null, "cachedName");
					current.cachedNumberLabel = xml.getAttributeValue(null, "cachedNumberLabel");
					String numberTypeStr = xml.getAttributeValue(null, "cachedNumberType");
					if(numberTypeStr != null) {
						Integer numberTypeCode = (Integer)phoneTypeMap.stringToInt.get(numberTypeStr);
						// A name is looked up first and a decimal is the fallback: "work" becomes
						// TYPE_WORK (3), while "25", which has no name, becomes 25.
						current.numberType = numberTypeCode != null ? numberTypeCode : Integer.parseInt(numberTypeStr);
					} else {
						current.numberType = null;
					}
					current.date = Utils.parseDate(xml.getAttributeValue(null, "date"));
					// Duration is required; writeTo always writes it as the column's string value.
					current.duration = Long.parseLong(xml.getAttributeValue(null, "duration"));
					String isNewStr = xml.getAttributeValue(null, "isNew");
					Integer isNewCode = (Integer)Utils.BOOL_MAPPING.stringToInt.get(isNewStr);
					current.isNew = isNewCode != null ? isNewCode : Integer.parseInt(isNewStr);
					current.number = xml.getAttributeValue(null, "number");
					String typeStr = xml.getAttributeValue(null, "type");
					Integer typeCode = (Integer)callTypeMap.stringToInt.get(typeStr);
					// Same name-or-decimal rule as cachedNumberType: "incoming" becomes 1 and "6"
					// becomes 6.
					current.type = typeCode != null ? typeCode : Integer.parseInt(typeStr);
					current.country = xml.getAttributeValue(null, "country");
					current.geoLocation = xml.getAttributeValue(null, "geoLocation");
					current.voicemailUri = xml.getAttributeValue(null, "voicemailUri");
					String isReadStr = xml.getAttributeValue(null, "isRead");
					if(isReadStr != null) {
						Integer isReadCode = (Integer)Utils.BOOL_MAPPING.stringToInt.get(isReadStr);
						current.isRead = isReadCode != null ? isReadCode : Integer.parseInt(isReadStr);
					} else {
						current.isRead = null;
					}
				}
				break;
			}
			case XmlPullParser.END_TAG: {
				// Checked before the pop below, so the closing call tag's name is still on the
				// stack when the path is compared.
				if(stack.startsWith(callPath)) {
					ContentValues row = new ContentValues();
					row.put(CallLog.Calls.CACHED_NAME, current.cachedName);
					// The extra "cname" column receives the cached name only on call logs where
					// column detection found it.
					if(availableColumns.contains("cname"))
						row.put("cname", current.cachedName);
					row.put(CallLog.Calls.CACHED_NUMBER_LABEL, current.cachedNumberLabel);
					row.put(CallLog.Calls.CACHED_NUMBER_TYPE, current.numberType);
					row.put(CallLog.Calls.DATE, current.date);
					row.put(CallLog.Calls.DURATION, current.duration);
					row.put(CallLog.Calls.NEW, current.isNew);
					row.put(CallLog.Calls.NUMBER, current.number);
					row.put(CallLog.Calls.TYPE, current.type);
					if(availableColumns.contains(CallLog.Calls.COUNTRY_ISO))
						row.put(CallLog.Calls.COUNTRY_ISO, current.country);
					if(availableColumns.contains(CallLog.Calls.GEOCODED_LOCATION))
						row.put(CallLog.Calls.GEOCODED_LOCATION, current.geoLocation);
					if(availableColumns.contains(CallLog.Calls.VOICEMAIL_URI))
						row.put(CallLog.Calls.VOICEMAIL_URI, current.voicemailUri);
					// Optional columns are added only when present, so inserts into a call log
					// lacking them do not name unknown columns.
					if(availableColumns.contains(CallLog.Calls.IS_READ))
						row.put(CallLog.Calls.IS_READ, current.isRead);

					// Voicemail rows are skipped when the permission is missing, because the
					// voicemail query parameter is then absent from the target URI; the other rows
					// are still restored.
					if(current.type == CallLog.Calls.VOICEMAIL_TYPE && !Permissions.hasPermission("com.android.voicemail.permission.READ_WRITE_ALL_VOICEMAIL")) {
						Log.w(logTag, "Skipping restore of a voicemail entry because the permission was denied by the OS.");
					} else {
						Uri.Builder uri = CallLog.Calls.CONTENT_URI.buildUpon();
						if(Permissions.hasPermission("com.android.voicemail.permission.READ_WRITE_ALL_VOICEMAIL"))
							uri.appendQueryParameter("allow_voicemails", "true");
						// Each call is inserted on its own, one provider call per entry.
						cr.resolver.insert(android.net.Uri.parse("content://com.example.backupaddon.CP").buildUpon()
								.appendQueryParameter("uri", uri.build().toString()).build(), row);
					}
					
					// Cleared so the next call element starts from a fresh CallEntry.
					current = null;
				}
				stack.pop();
				break;
			}
			}
		}
		// A well-formed document without a calls root, including an empty one, is rejected only
		// after it has been fully parsed.
		if(!foundCalls)
			throw new IOException("Not a XML file that contains calls.");
	}

	/**
	 * Writes the document in the format that readFrom parses; attributes whose value is null are
	 * left out, and readFrom turns those back into nulls.
	 */
	@Override
	public final void writeTo(OutputStream out, Utils.Listener progress, Context context) throws IOException {
		final XmlSerializer xml = Xml.newSerializer();
		final ContentResolver cr_ = context.getContentResolver();
		final ContentResolverHelper cr = new ContentResolverHelper(cr_);
		final Set<String> availableColumns = queryColumnNames(cr);

		xml.setOutput(out, "UTF-8");
		xml.startDocument("UTF-8", true);
		// The empty prefix makes the namespace the default one, so tags come out unprefixed and
		// readFrom can match them by their plain names "calls" and "call".
		xml.setPrefix("", CallsNS);
		xml.startTag(CallsNS, "calls");

		// The first eight columns are requested unconditionally; the four optional ones follow
		// only if detection found them.
		List<String> requestedColumns = new ArrayList<String>();
		/* Req */ requestedColumns.add(CallLog.Calls.CACHED_NAME);
		/* Req */ requestedColumns.add(CallLog.Calls.CACHED_NUMBER_LABEL);
		/* Req */ requestedColumns.add(CallLog.Calls.CACHED_NUMBER_TYPE);
		/* Req */ requestedColumns.add(CallLog.Calls.DATE);
		/* Req */ requestedColumns.add(CallLog.Calls.DURATION);
		/* Req */ requestedColumns.add(CallLog.Calls.NEW);
		/* Req */ requestedColumns.add(CallLog.Calls.NUMBER);
		/* Req */ requestedColumns.add(CallLog.Calls.TYPE);
		if(availableColumns.contains(CallLog.Calls.IS_READ))
			requestedColumns.add(CallLog.Calls.IS_READ);
		if(availableColumns.contains(CallLog.Calls.COUNTRY_ISO))
			requestedColumns.add(CallLog.Calls.COUNTRY_ISO);
		if(availableColumns.contains(CallLog.Calls.GEOCODED_LOCATION))
			requestedColumns.add(CallLog.Calls.GEOCODED_LOCATION);
		if(availableColumns.contains(CallLog.Calls.VOICEMAIL_URI))
			requestedColumns.add(CallLog.Calls.VOICEMAIL_URI);

		Uri.Builder uri = CallLog.Calls.CONTENT_URI.buildUpon();
		if(Permissions.hasPermission("com.android.voicemail.permission.READ_WRITE_ALL_VOICEMAIL"))
			uri.appendQueryParameter("allow_voicemails", "true");
		// Sorted by DATE with no direction given, which SQL treats as ascending, so the oldest
		// call is written first.
		Cursor cursor = cr.resolver.query(android.net.Uri.parse("content://com.example.backupaddon.CP").buildUpon()
				.appendQueryParameter("uri", uri.build().toString()).build(), requestedColumns.toArray(new String[requestedColumns.size()]), null, null, CallLog.Calls.DATE);
		try {

		// Required columns throw IllegalArgumentException if absent; optional ones below use
		// getColumnIndex, which returns -1 instead.
		final int cachedName = cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME);
		final int cachedNumberLabel = cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NUMBER_LABEL);
		final int cachedNumberType = cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NUMBER_TYPE);

		final int date = cursor.getColumnIndexOrThrow(CallLog.Calls.DATE);
		final int duration = cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION);
		final int isNew = cursor.getColumnIndexOrThrow(CallLog.Calls.NEW);
		final int number = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER);
		final int type = cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE);
		final int isRead = cursor.getColumnIndex(CallLog.Calls.IS_READ);
		final int countryIso = cursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO);
		final int geoLocation = cursor.getColumnIndex(CallLog.Calls.GEOCODED_LOCATION);
		final int voicemailUri = cursor.getColumnIndex(CallLog.Calls.VOICEMAIL_URI);

		final int count = cursor.getCount();
		// The count must be written right after the calls start tag and before any child element,
		// because XmlSerializer only accepts attributes at that point.
		xml.attribute(null, "count", Integer.toString(count));
		progress.onProgress(count);
		while(cursor.moveToNext()) {
			progress.onDone();
			String strCachedName = cursor.getString(cachedName);
			String strCachedNumberLabel = cursor.getString(cachedNumberLabel);

			// isNull is checked first because getInt on a null value would not keep the difference
			// between null and 0.
			Integer intCachedNumberType = cursor.isNull(cachedNumberType) ? null : cursor.getInt(cachedNumberType);
			Long longDate = cursor.getLong(date);
			// Duration is copied as the string the cursor returns and is parsed as a long only on
			// restore.
			String strDuration = cursor.getString(duration);
			int intNew = cursor.getInt(isNew);
			String strNumber = cursor.getString(number);
			int intType = cursor.getInt(type);
			// -1 means the column was not requested; both a missing column and a null value leave
			// out the isRead attribute.
			Integer intRead = (isRead == -1 || cursor.isNull(isRead)) ? null : (Integer)cursor.getInt(isRead);
			String strCountryIso = countryIso != -1 ? cursor.getString(countryIso) : null;
			String strGeoLocation = geoLocation != -1 ? cursor.getString(geoLocation) : null;
			String strVoicemailUri = voicemailUri != -1 ? cursor.getString(voicemailUri) : null;

			xml.startTag(CallsNS, "call");
			if(strCachedName != null)
				xml.attribute(null, "cachedName", strCachedName);
			if(strCachedNumberLabel != null)
				xml.attribute(null, "cachedNumberLabel", strCachedNumberLabel);
			if(intCachedNumberType != null) {
				// Known codes become names, others decimals: 2 becomes "mobile", while a code with
				// no entry, such as 42, is written as "42".
				String numberTypeName = (String)phoneTypeMap.intToString.get(intCachedNumberType);
				xml.attribute(null, "cachedNumberType", numberTypeName != null ? numberTypeName : Integer.toString(intCachedNumberType));
			}
			xml.attribute(null, "date", Utils.formatDate(longDate));
			xml.attribute(null, "duration", strDuration);
			// isNew and isRead go through the shared boolean mapping and fall back to decimals
			// when a value has no name.
			String newName = (String)Utils.BOOL_MAPPING.intToString.get(intNew);
			xml.attribute(null, "isNew", newName != null ? newName : Integer.toString(intNew));
			xml.attribute(null, "number", strNumber);
			String typeName = (String)callTypeMap.intToString.get(intType);
			// Call types without a name round-trip as decimals, e.g. 5 is written as "5".
			xml.attribute(null, "type", typeName != null ? typeName : Integer.toString(intType));
			if(strCountryIso != null)
				xml.attribute(null, "country", strCountryIso);
			if(strGeoLocation != null)
				xml.attribute(null, "geoLocation", strGeoLocation);
			if(strVoicemailUri != null)
				xml.attribute(null, "voicemailUri", strVoicemailUri);
			if(intRead != null) {
				String readName = (String)Utils.BOOL_MAPPING.intToString.get(intRead);
				xml.attribute(null, "isRead", readName != null ? readName : Integer.toString(intRead));
			}
			xml.endTag(CallsNS, "call");
		}
		} finally {
			// Closed in finally so that a failing serializer call does not leave the cursor open.
			cursor.close();
		}

		// Written after the cursor is closed; if an exception left the loop, the document is left
		// unfinished.
		xml.endTag(CallsNS, "calls"); // calls
		xml.endDocument();
	}

	/**
	 * Namespace of both the calls and the call elements; readFrom compares plain tag names and
	 * does not check this value.
	 */
	private static final String CallsNS = "http://www.backup.example/ns/backup/calls";
}
