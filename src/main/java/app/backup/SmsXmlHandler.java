/*
 * Converts the phone's SMS and MMS store to and from a namespaced XML backup made of threads,
 * thread, sms, mms, addresses/address and part elements. writeTo walks the conversations provider
 * thread by thread. For each thread it joins the canonical recipient addresses with ";" and
 * streams that thread's SMS rows, MMS rows, MMS addresses and MMS parts as elements. readFrom
 * pull-parses the same layout and wipes the SMS and MMS tables when it meets the threads element.
 * It then rebuilds each message under a thread ID resolved from the thread's address, so threads
 * must come before their messages. Shared code-to-name maps translate numeric provider codes into
 * readable attribute values and back.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements the backup data handler for messages; the class keeps no instance state, so each
 * readFrom or writeTo call works only on the streams and provider it is given.
 */
public final class SmsXmlHandler implements ExtraInfo.DataHandler {
	private static final String TAG = SmsXmlHandler.class.getName();
	
	/**
	 * Provider endpoints: conversations and canonical addresses are read on export, the thread-ID
	 * endpoint resolves recipients on import, and the SMS, MMS and part tables are read and
	 * written on both sides.
	 */
	private static final Uri CONVERSATIONS_URI       = Uri.parse("content://mms-sms/conversations");
	private static final Uri CANONICAL_ADDRESS_URI   = Uri.parse("content://mms-sms/canonical-address");
	private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");
	private static final Uri THREAD_ID_URI           = Uri.parse("content://mms-sms/threadID");
	private static final Uri SMS_URI                 = Uri.parse("content://sms");
	private static final Uri MMS_URI                 = Uri.parse("content://mms");
	private static final Uri MMS_PART_URI            = Uri.parse("content://mms/part");
	
	/**
	 * Two-way lookups between provider integer codes and the names written to XML; readers fall
	 * back to Integer.parseInt when a name is not in the map, and writers fall back to the decimal
	 * number when a code is not in the map.
	 */
	private static final Utils.BidiMap ADDRESS_TYPES       = new Utils.BidiMap();
	private static final Utils.BidiMap MSG_BOX_TYPES       = new Utils.BidiMap();
	private static final Utils.BidiMap MMS_VERSIONS        = new Utils.BidiMap();
	private static final Utils.BidiMap MMS_MESSAGE_TYPES   = new Utils.BidiMap();
	private static final Utils.BidiMap CHARSETS            = new Utils.BidiMap();
	
	/**
	 * Namespace put on every element written by writeTo; readFrom matches elements only by the
	 * name returned from getName.
	 */
	private static final String XMLNS = "http://www.backup-vendor.example/ns/backup/messages";
	
	/**
	 * Pending SMS row built from the start tag's attributes; the body is added from the text event
	 * and the row is inserted at the end tag, and base64 tells the text handler to decode the body
	 * first.
	 */
	static final class SmsMessage {
		public boolean       base64;
		public ContentValues values;
		
		private SmsMessage() {
		}
	}
	
	/**
	 * Holds the URI of the MMS row inserted at the start tag; its last path segment is the message
	 * ID used to build the addr and part child URIs, and a null instance means the current mms
	 * element and its children are skipped.
	 */
	static final class MmsMessage {
		public Uri uri;
		
		private MmsMessage() {
		}
	}
	
	/**
	 * Thread context for the messages nested inside one thread element: the provider's thread ID
	 * and the raw ";"-joined address, which drafts without their own address fall back to.
	 */
	static final class ThreadInfo {
		public long   threadId;
		public String address;
		
		private ThreadInfo() {
		}
	}
	
	/**
	 * Address row waiting for the address element's text; type and charset come from attributes,
	 * and the address value is added when the text arrives.
	 */
	static final class MmsAddress {
		public ContentValues values;
		
		private MmsAddress() {
		}
	}
	
	/**
	 * Part row waiting for the part element's text, which becomes the part's content; base64 says
	 * whether that text must be decoded to bytes first.
	 */
	static final class MmsPart {
		public boolean       base64;
		public ContentValues values;
		
		private MmsPart() {
		}
	}
	
	static {
		// Each entry is put into both directions so that export and import use the same pairing of
		// code and name.
		ADDRESS_TYPES.intToString.put(0x89, "from");
		ADDRESS_TYPES.stringToInt.put("from", 0x89);
		
		ADDRESS_TYPES.intToString.put(0x97, "to");
		ADDRESS_TYPES.stringToInt.put("to", 0x97);
		
		ADDRESS_TYPES.intToString.put(0x82, "cc");
		ADDRESS_TYPES.stringToInt.put("cc", 0x82);
		
		ADDRESS_TYPES.intToString.put(0x81, "bcc");
		ADDRESS_TYPES.stringToInt.put("bcc", 0x81);
		
		// Message box codes are shared by SMS "type" and MMS "msg_box" columns.
		MSG_BOX_TYPES.intToString.put(1, "inbox");
		MSG_BOX_TYPES.stringToInt.put("inbox", 1);
		
		MSG_BOX_TYPES.intToString.put(2, "sent");
		MSG_BOX_TYPES.stringToInt.put("sent", 2);
		
		MSG_BOX_TYPES.intToString.put(3, "draft");
		MSG_BOX_TYPES.stringToInt.put("draft", 3);
		
		MSG_BOX_TYPES.intToString.put(4, "outbox");
		MSG_BOX_TYPES.stringToInt.put("outbox", 4);
		
		MSG_BOX_TYPES.intToString.put(5, "failed");
		MSG_BOX_TYPES.stringToInt.put("failed", 5);
		
		MSG_BOX_TYPES.intToString.put(6, "queued");
		MSG_BOX_TYPES.stringToInt.put("queued", 6);
		
		MMS_VERSIONS.intToString.put(0x10, "1.0");
		MMS_VERSIONS.stringToInt.put("1.0", 0x10);
		
		MMS_VERSIONS.intToString.put(0x11, "1.1");
		MMS_VERSIONS.stringToInt.put("1.1", 0x11);
		
		MMS_VERSIONS.intToString.put(0x12, "1.2");
		MMS_VERSIONS.stringToInt.put("1.2", 0x12);
		
		MMS_VERSIONS.intToString.put(0x13, "1.3");
		MMS_VERSIONS.stringToInt.put("1.3", 0x13);
		
		MMS_MESSAGE_TYPES.intToString.put(0x80, "sendReq");
		MMS_MESSAGE_TYPES.stringToInt.put("sendReq", 0x80);
		
		MMS_MESSAGE_TYPES.intToString.put(0x82, "notificationInd");
		MMS_MESSAGE_TYPES.stringToInt.put("notificationInd", 0x82);
		
		MMS_MESSAGE_TYPES.intToString.put(0x84, "retrieveConf");
		MMS_MESSAGE_TYPES.stringToInt.put("retrieveConf", 0x84);
		
		MMS_MESSAGE_TYPES.intToString.put(0x86, "deliveryInd");
		MMS_MESSAGE_TYPES.stringToInt.put("deliveryInd", 0x86);
		
		// Charset codes stored with MMS subjects, addresses and parts; decodeBytes turns a code
		// into a Java charset name through this map.
		CHARSETS.intToString.put(0x03, "us-ascii");
		CHARSETS.stringToInt.put("us-ascii", 0x03);
		
		CHARSETS.intToString.put(0x04, "iso-8859-1");
		CHARSETS.stringToInt.put("iso-8859-1", 0x04);
		
		CHARSETS.intToString.put(0x05, "iso-8859-2");
		CHARSETS.stringToInt.put("iso-8859-2", 0x05);
		
		CHARSETS.intToString.put(0x06, "iso-8859-3");
		CHARSETS.stringToInt.put("iso-8859-3", 0x06);
		
		CHARSETS.intToString.put(0x07, "iso-8859-4");
		CHARSETS.stringToInt.put("iso-8859-4", 0x07);
		
		CHARSETS.intToString.put(0x08, "iso-8859-5");
		CHARSETS.stringToInt.put("iso-8859-5", 0x08);
		
		CHARSETS.intToString.put(0x09, "iso-8859-6");
		CHARSETS.stringToInt.put("iso-8859-6", 0x09);
		
		CHARSETS.intToString.put(0x0A, "iso-8859-7");
		CHARSETS.stringToInt.put("iso-8859-7", 0x0A);
		
		CHARSETS.intToString.put(0x0B, "iso-8859-8");
		CHARSETS.stringToInt.put("iso-8859-8", 0x0B);
		
		CHARSETS.intToString.put(0x0C, "iso-8859-9");
		CHARSETS.stringToInt.put("iso-8859-9", 0x0C);
		
		CHARSETS.intToString.put(0x11, "shift_JIS");
		CHARSETS.stringToInt.put("shift_JIS", 0x11);
		
		CHARSETS.intToString.put(0x6A, "utf-8");
		CHARSETS.stringToInt.put("utf-8", 0x6A);

		CHARSETS.intToString.put(0x7EA, "big5");
		CHARSETS.stringToInt.put("big5", 0x7EA);
		
		CHARSETS.intToString.put(0x3E8, "iso-10646-ucs-2");
		CHARSETS.stringToInt.put("iso-10646-ucs-2", 0x3E8);

		CHARSETS.intToString.put(0x3F7, "utf-16");
		CHARSETS.stringToInt.put("utf-16", 0x3F7);
	}
	
	/**
	 * Maps each byte to the char of the same value, so latin1Bytes gives the original array back;
	 * MMS text columns hold UTF-8 bytes packed this way.
	 */
	private static String latin1String(byte[] bytes) {
		try {
			return new String(bytes, "iso-8859-1");
		}
		catch (final UnsupportedEncodingException uee) {
			// ISO-8859-1 is a charset every Java platform must support, so this wrap only turns
			// the checked exception into an unchecked one.
			throw new RuntimeException(uee);
		}
	}
	
	/**
	 * Decodes bytes read from an MMS column using the stored charset code, with a fallback ladder:
	 * a code of 0 goes straight to the platform default, a known and supported code uses its
	 * charset, and anything else is read as ISO-8859-1. For example, 0x6A maps to utf-8, while a
	 * code such as 1 is not in the map and falls through to Latin-1.
	 */
	private static String decodeBytes(byte[] bytes, int charsetID) {
		String str = null;
		
		if ( (charsetID != 0) && (str == null) ) {
			final String charset = CHARSETS.intToString.get(charsetID);
			
			if (charset != null) {
				try {
					str = new String(bytes, charset);
				}
				catch (final UnsupportedEncodingException uee) { /* ignore */ }
			}
		}
		
		// Reached for a non-zero code that is unknown or not supported; Latin-1 accepts every
		// byte, so this step always yields a string.
		if ( (charsetID != 0) && (str == null) ) {
			try {
				str = new String(bytes, "iso-8859-1");
			}
			catch (final UnsupportedEncodingException uee) { /* ignore */ }
		}

		// Only the code-0 case still has no string here.
		if (str == null) {
			str = new String(bytes);
		}
		
		return str;
	}
	
	/**
	 * Records the latest message date per thread for the later thread-date adjustment. If thread 7
	 * sees 300 and then 200, it keeps 300; a null date, from a missing or unparsable attribute,
	 * leaves the map unchanged.
	 */
	private void keepMaxTimestamp(Map<Long,Long> map, long threadID, Long timestamp) {
		if (timestamp == null) {
			return;
		}

		final Long existingTimestamp = map.get(threadID);
		map.put(threadID, (existingTimestamp != null) ? Math.max(existingTimestamp, timestamp) : timestamp);
	}
	
	/**
	 * Inverse of latin1String: recovers the raw bytes that the provider stored as a Latin-1-packed
	 * string, before they are decoded with their real charset.
	 */
	private static byte[] latin1Bytes(String str) {
		try {
			return str.getBytes("iso-8859-1");
		}
		catch (final UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}
	}
	
	/**
	 * Restores messages from XML in one pass over parser events. START_TAG builds rows, TEXT fills
	 * bodies, addresses and part content, and END_TAG inserts SMS rows and clears state. The sms,
	 * mms, address and part branches read the current thread's state, so they need an enclosing
	 * thread element. After the document ends, it optionally adjusts thread dates, stops messaging
	 * apps and restores the previous default SMS app.
	 */
	@Override
	public final void readFrom(InputStream is, Utils.Listener listener, Context context)
	throws
	IOException,
	XmlPullParserException {
		String prevSmsApp = null;
		
		// From API 19 only the default SMS app may write to the message provider, so the helper
		// package becomes default for the restore, and the previous default is kept to switch back
		// at the end.
		if (AppEntry.isApiAtLeast(19)) {
			prevSmsApp = DefaultSmsSwitcher.switchDefaultSmsProviderTo("com.example.backupaddon", (Activity) context);
		}
		
		final ContentResolver     resolver    = context.getContentResolver();
		final ContentResolverHelper cp          = new ContentResolverHelper(resolver);
		// Column sets of the current device; optional columns such as date_sent, locked, seen,
		// priority and index_on_sim are only written when present, so one backup can restore on
		// providers with different schemas.
		final Set<String>         smsCols     = Utils.getColumnNamesFrom(SMS_URI, cp);
		final Set<String>         mmsCols     = Utils.getColumnNamesFrom(MMS_URI, cp);
		Utils.getColumnNamesFrom(MMS_PART_URI, cp);
		
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		
		// Element paths that the path stack is tested against; each branch below reacts only when
		// the pushed names match one of these paths.
		final Utils.PathStack ps      = new Utils.PathStack();
		final String []    threads    = {"threads"};
		final String []    thread     = {"threads", "thread"};
		final String []    sms        = {"threads", "thread", "sms"};
		final String []    mms        = {"threads", "thread", "mms"};
		final String []    mmsAddress = {"threads", "thread", "mms", "addresses", "address"};
		final String []    mmsPart    = {"threads", "thread", "mms", "part"};
		
		// Per-element state: each current* object exists between its start and end tag, and the
		// MMS children check currentMms so that skipped MMS messages drop their addresses and
		// parts too.
		ThreadInfo    currentThread          = null;
		SmsMessage    currentSms             = null;
		MmsMessage    currentMms             = null;
		MmsAddress    currentMmsAddress      = null;
		MmsPart       currentMmsPart         = null;
		boolean       inThreads              = false;
		Map<Long,Long> threadLastTimestamps  = new HashMap<Long,Long>();
		
		int type;
		while ( (type = parser.next()) != XmlPullParser.END_DOCUMENT ) {
			switch (type) {
			/* Open tag */
			case XmlPullParser.START_TAG:
				// Pushed before the tests so that the path includes the element being opened;
				// END_TAG pops only after its tests for the same reason.
				ps.push(parser.getName());
				
				/* <threads> element */
				if (ps.startsWith(threads)) {
					// Seeing threads marks the input as a message backup and deletes every
					// existing SMS and MMS row, so a restore replaces the store rather than
					// merging into it.
					inThreads = true;
					
					/* Wipe existing messages */
					cp.delete(SMS_URI, null, null);
					cp.delete(MMS_URI, null, null);
					
					/* Progress */
					final String countStr = parser.getAttributeValue(null, "count");
					// A missing count attribute reports -1 as the total.
					listener.onProgress((countStr != null) ? Integer.parseInt(countStr) : -1);
				}
				/* <threads>/<thread> element */
				else if (ps.startsWith(thread)) {
					// Progress advances once per thread element.
					listener.onDone();
					
					currentThread = new ThreadInfo();
					
					final String address = parser.getAttributeValue(null, "address");
					
					/* Resolve the thread ID from the recipients */
					final Uri.Builder builder = THREAD_ID_URI.buildUpon();

					// Each ";"-separated recipient becomes its own recipient query parameter, so
					// "a;b" asks for the thread whose participants are a and b; a missing address
					// attribute fails at split.
					for (final String recipient : address.split(";")) {
						builder.appendQueryParameter("recipient", recipient);
					}
					
					final Cursor c = cp.query(builder.build(),
											 new String []{"_id"},
											 null,
											 null,
											 null);
					
					// The thread-ID endpoint is expected to return one row; an empty cursor aborts
					// the whole restore with a RuntimeException.
					if (c.moveToNext()) {
						currentThread.threadId = c.getLong(c.getColumnIndex("_id"));
					}
					else {
						throw new RuntimeException();
					}
					
					currentThread.address = address;
					
					c.close();
				}
				/* <threads>/<thread>/<sms> element */
				else if (ps.startsWith(sms)) {
					currentSms = new SmsMessage();
					
					final ContentValues cv = new ContentValues();
					
					final int msgBox;
					{
						final String msgBoxStr = parser.getAttributeValue(null, "msgBox");
						final Integer msgBoxValue = MSG_BOX_TYPES.stringToInt.get(msgBoxStr);
						// Accepts either a box name such as "inbox" or a raw number; a missing
						// attribute reaches Integer.parseInt(null) and throws
						// NumberFormatException.
						msgBox = (msgBoxValue != null) ? msgBoxValue : Integer.parseInt(msgBoxStr);
					}
					cv.put("type", msgBox);
					
					final Long date = Utils.parseDate(parser.getAttributeValue(null, "date"));
					// SMS dates stay in milliseconds, the same unit used for the thread-date
					// tracking.
					keepMaxTimestamp(threadLastTimestamps, currentThread.threadId, date);
					cv.put("date", date);
					
					if (smsCols.contains("date_sent")) {
						final Long dateSent = Utils.parseDate(parser.getAttributeValue(null, "dateSent"));
						// When the backup has no dateSent, the received date is reused so the
						// column is never left empty on restore.
						cv.put("date_sent", (dateSent != null) ? dateSent : date);
					}
					
					if (smsCols.contains("locked")) {
						// Locked is tri-state: absent stays null in the row, a mapped name becomes
						// its code, and any other text must parse as an integer.
						Integer locked = null;
						{
							final String lockedStr = parser.getAttributeValue(null, "locked");
							
							if (lockedStr != null) {
								locked = Utils.BOOL_MAPPING.stringToInt.get(lockedStr);
								
								if (locked == null) {
									locked = Integer.parseInt(lockedStr);
								}
							}
						}
						
						cv.put("locked", locked);
					}
					
					if (smsCols.contains("seen")) {
						Integer seen = null;
						{
							final String seenStr = parser.getAttributeValue(null, "seen");
							
							if (seenStr != null) {
								seen = Utils.BOOL_MAPPING.stringToInt.get(seenStr);
								
								if (seen == null) {
									seen = Integer.parseInt(seenStr);
								}
							}
						}
						
						cv.put("seen", seen);
					}
					
					final int read;
					{
						final String readStr = parser.getAttributeValue(null, "read");
						final Integer readValue = Utils.BOOL_MAPPING.stringToInt.get(readStr);
						// Unlike locked and seen, read has no null branch, so the attribute is
						// required.
						read = (readValue != null) ? readValue : Integer.parseInt(readStr);
					}
					cv.put("read", read);
					
					final String statusStr = parser.getAttributeValue(null, "status");
					// -1 is the status written when the backup has none; the exporter omits the
					// attribute exactly when the status is -1, so the two sides round-trip.
					cv.put("status", (statusStr != null) ? statusStr : "-1");
					
					if (smsCols.contains("priority")) {
						cv.put("priority", parser.getAttributeValue(null, "priority"));
					}
					
					cv.put("service_center", parser.getAttributeValue(null, "serviceCenter"));
					
					if (smsCols.contains("index_on_sim")) {
						// Restored messages are marked as not on the SIM.
						cv.put("index_on_sim", -1);
					}
					
					/* Draft messages may lack the "address" attribute, so fall back to the thread's address. */
					String address = parser.getAttributeValue(null, "address");
					
					// Only drafts borrow the thread address; other boxes keep a null address if
					// the attribute is missing.
					if (address == null) {
						final int DRAFT = MSG_BOX_TYPES.stringToInt.get("draft");
						
						if (msgBox == DRAFT) {
							address = currentThread.address;
						}
					}
					
					cv.put("address", address);
					
					cv.put("subject", parser.getAttributeValue(null, "subject"));
					
					cv.put("thread_id", currentThread.threadId);
					
					// The encoding attribute is required on sms elements, because equals is called
					// on its value; part elements compare the other way round and treat a missing
					// value as plain.
					currentSms.base64 = parser.getAttributeValue(null, "encoding").equals("base64");
					
					currentSms.values = cv;
				}
				/* <threads>/<thread>/<mms> element */
				else if (ps.startsWith(mms)) {
					// Notification-indicator MMS entries are not restored: currentMms stays null,
					// so the nested address and part elements are ignored as well.
					final int notificationInd = MMS_MESSAGE_TYPES.stringToInt.get("notificationInd");
					
					final int msgType;
					{
						final String msgTypeStr = parser.getAttributeValue(null, "type");
						final Integer msgTypeValue = MMS_MESSAGE_TYPES.stringToInt.get(msgTypeStr);
						msgType = (msgTypeValue != null) ? msgTypeValue : Integer.parseInt(msgTypeStr);
					}
					
					if (msgType != notificationInd) {
						currentMms = new MmsMessage();
						
						final ContentValues cv = new ContentValues();
						
						final int msgBox;
						{
							final String msgBoxStr = parser.getAttributeValue(null, "msgBox");
							final Integer msgBoxValue = MSG_BOX_TYPES.stringToInt.get(msgBoxStr);
							msgBox = (msgBoxValue != null) ? msgBoxValue : Integer.parseInt(msgBoxStr);
						}
						cv.put("msg_box", msgBox);
						
						final Long date = Utils.parseDate(parser.getAttributeValue(null, "date"));
						keepMaxTimestamp(threadLastTimestamps, currentThread.threadId, date);
						// The MMS date column is in seconds while the backup uses milliseconds;
						// for example, 5,123 ms is stored as 5, and writeTo later exports 5,000
						// ms.
						cv.put("date", date / 1000L);
						
						if (mmsCols.contains("date_sent")) {
							final Long dateSent = Utils.parseDate(parser.getAttributeValue(null, "dateSent"));
							// date_sent is taken in milliseconds with no division, unlike date
							// above.
							cv.put("date_sent", (dateSent != null) ? dateSent : date);
						}
						
						if (mmsCols.contains("locked")) {
							Integer locked = null;
							{
								final String lockedStr = parser.getAttributeValue(null, "locked");
								
								if (lockedStr != null) {
									locked = Utils.BOOL_MAPPING.stringToInt.get(lockedStr);
									
									if (locked == null) {
										locked = Integer.parseInt(lockedStr);
									}
								}
							}
							
							cv.put("locked", locked);
						}
						
						if (mmsCols.contains("seen")) {
							Integer seen = null;
							{
								final String seenStr = parser.getAttributeValue(null, "seen");
								
								if (seenStr != null) {
									seen = Utils.BOOL_MAPPING.stringToInt.get(seenStr);
									
									if (seen == null) {
										seen = Integer.parseInt(seenStr);
									}
								}
							}
							
							cv.put("seen", seen);
						}
						
						final int read;
						{
							final String readStr = parser.getAttributeValue(null, "read");
							final Integer readValue = Utils.BOOL_MAPPING.stringToInt.get(readStr);
							read = (readValue != null) ? readValue : Integer.parseInt(readStr);
						}
						cv.put("read", read);
						
						final String title = parser.getAttributeValue(null, "subject");
						if (title != null) {
							// The subject is stored as its UTF-8 bytes packed one per char, with
							// sub_cs set to the utf-8 code. For example, "é" becomes the bytes C3
							// A9, stored as two chars, and export decodes them back through
							// latin1Bytes and decodeBytes.
							final byte [] titleBytes = title.getBytes("UTF-8");
							cv.put("sub", latin1String(titleBytes));
							
							cv.put("sub_cs", CHARSETS.stringToInt.get("utf-8"));
						}
						
						cv.put("thread_id", currentThread.threadId);
						
						cv.put("m_type", msgType);
						
						final String contentType = parser.getAttributeValue(null, "contentType");
						cv.put("ct_t", contentType);
						
						final int version;
						{
							final String versionStr = parser.getAttributeValue(null, "version");
							final Integer versionValue = MMS_VERSIONS.stringToInt.get(versionStr);
							version = (versionValue != null) ? versionValue : Integer.parseInt(versionStr);
						}
						cv.put("v", version);
						
						// Inserted at the start tag rather than the end tag because addresses and
						// parts need the new row's ID in their URIs.
						currentMms.uri = cp.insert(MMS_URI, cv);
					}
				}
				/* <threads>/<thread>/<mms>/<addresses>/<address> element */
				else if (ps.startsWith(mmsAddress)) {
					// Addresses only get their type and charset here; the row is inserted from the
					// text event once the address text is known.
					if (currentMms != null) {
						currentMmsAddress = new MmsAddress();
						
						final ContentValues cv = new ContentValues();
						
						final int addressType;
						{
							final String addressTypeStr = parser.getAttributeValue(null, "type");
							final Integer addressTypeValue = ADDRESS_TYPES.stringToInt.get(addressTypeStr);
							addressType = (addressTypeValue != null) ? addressTypeValue : Integer.parseInt(addressTypeStr);
						}
						cv.put("type", addressType);
						// Address and part text is always written as UTF-8, whatever charset the
						// source device used.
						cv.put("charset", CHARSETS.stringToInt.get("utf-8"));
						currentMmsAddress.values = cv;
					}
				}
				/* <threads>/<thread>/<mms>/<part> element */
				else if (ps.startsWith(mmsPart)) {
					if (currentMms != null) {
						final ContentValues cv = new ContentValues();
						
						final String contentType = parser.getAttributeValue(null, "contentType");
						cv.put("ct", contentType);
						cv.put("chset", CHARSETS.stringToInt.get("utf-8"));
						
						final String orderStr = parser.getAttributeValue(null, "order");
						// A missing order attribute maps to -1, the same value the exporter leaves
						// out.
						cv.put("seq", (orderStr != null) ? Integer.parseInt(orderStr) : -1);
						
						cv.put("name", parser.getAttributeValue(null, "name"));
						cv.put("cid", parser.getAttributeValue(null, "contentId"));
						cv.put("cl", parser.getAttributeValue(null, "contentLocation"));
						
						final String encStr = parser.getAttributeValue(null, "encoding");
						
						currentMmsPart      = new MmsPart();
						currentMmsPart.values = cv;
						// Constant-first comparison, so a part without an encoding attribute is
						// taken as plain text.
						currentMmsPart.base64 = "base64".equals(encStr);
					}
				}
				break;
			/* Close tag */
			case XmlPullParser.END_TAG:
				// Closing tags only release state; SMS rows are the one insert that waits for the
				// end tag, because the body arrives as text in between.
				if (ps.startsWith(thread)) {
					currentThread = null;
				}
				else if (ps.startsWith(sms)) {
					if (currentSms != null) {
						// An sms element with no text still inserts a row, just without a body.
						cp.insert(SMS_URI, currentSms.values);
						currentSms = null;
					}
				}
				else if (ps.startsWith(mms)) {
					if (currentMms != null) {
						currentMms = null;
					}
				}
				else if (ps.startsWith(mmsAddress)) {
					if (currentMms != null) {
						currentMmsAddress = null;
					}
				}
				else if (ps.startsWith(mmsPart)) {
					if (currentMms != null) {
						currentMmsPart = null;
					}
				}
				
				// Popped after the tests so that they see the closing element's own path.
				ps.pop();
				break;
			/* Text */
			case XmlPullParser.TEXT:
				/* SMS text */
				if (ps.startsWith(sms)) {
					if (currentSms != null) {
						String  text;
						text = parser.getText();

						if (currentSms.base64) {
							// Base64 bodies are decoded to bytes and read as UTF-8, the reverse of
							// the export encoding.
							text = new String(Base64Codec.decode(text, 2), "UTF-8");
						}
						currentSms.values.put("body", text);
					}
				}
				/* MMS Address */
				else if (ps.startsWith(mmsAddress)) {
					if (currentMms != null) {
						final String address = parser.getText();
						// The address is stored packed as Latin-1 chars of its UTF-8 bytes,
						// matching the utf-8 charset code set on the start tag.
						currentMmsAddress.values.put("address", latin1String(address.getBytes("UTF-8")));

						final String id = currentMms.uri.getLastPathSegment();

						// The address row goes under the message's addr sub-path, using the ID
						// taken from the inserted MMS URI; an address element without text
						// produces no TEXT event and therefore no row.
						cp.insert(Uri.parse(MMS_URI + "/" + id + "/addr"), currentMmsAddress.values);
					}
				}
				/* MMS Part */
				else if (ps.startsWith(mmsPart)) {
					if (currentMms != null) {
						String text = parser.getText();
						
						final String id = currentMms.uri.getLastPathSegment();
						
						// The part row is created only when content text arrives, with the
						// attribute values collected at the start tag.
						final Uri uri = cp.insert(Uri.parse(MMS_URI + "/" + id + "/part"), currentMmsPart.values);
						
						final String partID = uri.getLastPathSegment();
						
						try {
							// Part content is written through the helper package's provider, which
							// receives the new part URI as the uri query parameter; base64 text is
							// written as its decoded bytes and plain text as UTF-8.
							final OutputStream partOut = cp.resolver.openOutputStream(Uri.parse("content://com.example.backupaddon.CP").buildUpon().appendQueryParameter("uri", uri.toString()).build());
							
							if (partOut != null) {
								partOut.write( (currentMmsPart.base64 ? Base64Codec.decode(text, 2) : text.getBytes("UTF-8")) );
								partOut.close();
							}
							else {
								throw new FileNotFoundException();
							}
						}
						catch (final FileNotFoundException fnfe) {
							// If no output stream can be opened, the content is stored in the
							// part's text column through the same provider instead, with base64
							// text decoded to a UTF-8 string first.
							if (currentMmsPart.base64) {
								text = new String(Base64Codec.decode(text, 2), "UTF-8");
							}
							
							final ContentValues cv = new ContentValues();
							cv.put("text", text);
							
							cp.resolver.
							update
							(Uri.parse("content://com.example.backupaddon.CP").
									buildUpon().
									appendQueryParameter("uri", uri.toString()).build(),
									cv, "_id = ?", new String []{partID});
						}
					}
				}
			}
		}
		
		// A document that never opened threads is rejected; in that case nothing was deleted,
		// because the wipe happens only on that element.
		if (inThreads == false) {
			throw new IOException("Not a XML file that contains messages.");
		}
		
		// Runs after the whole document so that each thread gets the greatest date among its
		// restored SMS and MMS. It is applied only when the fix flag is set and the telephony
		// database file exists.
		if (MainActivity.mmsFixEnabled) {
			final String mmsDBPath = StorageUtils.getDatabaseFilePath("com.android.providers.telephony", "mmssms.db");
			
			if (ShellUtils.pathExists(mmsDBPath)) {
				Log.i(TAG, "Adjusting thread timestamps ...");
				
				{
					for (final Map.Entry<Long,Long> pair : threadLastTimestamps.entrySet()) {
						final long threadID  = pair.getKey();
						final long timestamp = pair.getValue();
						
						// The thread ID and timestamp are long values, so the concatenated SQL
						// contains only digits.
						SqlExecutor.sqliteQuery(mmsDBPath, "UPDATE threads SET date = " + timestamp + " WHERE _id = " + threadID).delegate.execute();
					}
				}
			}
		}
		
		// Under the same flag, stops the stock messaging process before API 19, or the previous
		// default SMS app from API 19 on, unless that app is this application.
		if (MainActivity.mmsFixEnabled) {
			{
				if (!AppEntry.isApiAtLeast(19)) {
					ProcessManager.killAll("com.android.mms");
				}
				else {
					if (!AppContext.packageName.equals(prevSmsApp)) {
						ProcessManager.killAll(prevSmsApp);
					}
				}
			}
		}

		// Restores the default SMS app saved at the start, which pairs with the switch made before
		// parsing.
		if (AppEntry.isApiAtLeast(19)) {
			DefaultSmsSwitcher.switchDefaultSmsProviderTo(prevSmsApp, (Activity) context);
		}
	}
	
	/**
	 * Exports every conversation with a resolvable address as one thread element. Its messages are
	 * written in reverse cursor order: SMS first, then MMS, and each MMS carries its addresses and
	 * parts. readFrom expects this same nesting.
	 */
	@Override
	public final void writeTo(OutputStream os, Utils.Listener listener, Context context)
	throws IOException {
		final ContentResolver     resolver    = context.getContentResolver();
		final ContentResolverHelper cp          = new ContentResolverHelper(resolver);
		// Optional columns are requested only when the provider has them, because projecting a
		// missing column would make the queries fail.
		final Set<String>         smsCols     = Utils.getColumnNamesFrom(SMS_URI, cp);
		final Set<String>         mmsCols     = Utils.getColumnNamesFrom(MMS_URI, cp);
		final Set<String>         mmsPartCols = Utils.getColumnNamesFrom(MMS_PART_URI, cp);
		
		final XmlSerializer out = Xml.newSerializer();
		out.setOutput(os, "UTF-8");
		// The root threads element is opened before the thread count is known; the count attribute
		// is added after the query, which is allowed because no child content has been written
		// yet.
		out.startDocument("UTF-8", true);
		out.setPrefix("", XMLNS);
		out.startTag(XMLNS, "threads");
		
		final List<String> threadColumns = new ArrayList<String>();
		threadColumns.add("_id");
		threadColumns.add("recipient_ids");
		
		// The SMS projection lists every column read below; getColumnIndexOrThrow is used for the
		// required ones and getColumnIndex, giving -1, for the optional ones.
		final List<String> smsColumns = new ArrayList<String>();
		smsColumns.add("type");
		smsColumns.add("date");
		if (smsCols.contains("date_sent")) {
			smsColumns.add("date_sent");
		}
		smsColumns.add("subject");
		smsColumns.add("address");
		smsColumns.add("body");
		smsColumns.add("read");
		if (smsCols.contains("seen")) {
			smsColumns.add("seen");
		}
		smsColumns.add("service_center");
		smsColumns.add("status");
		if (smsCols.contains("priority")) {
			smsColumns.add("priority");
		}
		if (smsCols.contains("locked")) {
			smsColumns.add("locked");
		}
		
		// _id is included so each message's addresses and parts can be queried by message ID.
		final List<String> mmsColumns = new ArrayList<String>();
		mmsColumns.add("date");
		if (mmsCols.contains("date_sent")) {
			mmsColumns.add("date_sent");
		}
		mmsColumns.add("_id");
		mmsColumns.add("sub");
		mmsColumns.add("msg_box");
		mmsColumns.add("read");
		if (mmsCols.contains("seen")) {
			mmsColumns.add("seen");
		}
		mmsColumns.add("sub_cs");
		if (mmsCols.contains("locked")) {
			mmsColumns.add("locked");
		}
		mmsColumns.add("ct_t");
		mmsColumns.add("m_type");
		mmsColumns.add("v");
		
		// _data tells external parts, whose content lives in a file, apart from inline parts that
		// keep their content in the text column.
		final List<String> mmsPartColumns = new ArrayList<String>();
		mmsPartColumns.add("_id");
		mmsPartColumns.add("ct");
		mmsPartColumns.add("_data");
		if (mmsPartCols.contains("text")) {
			mmsPartColumns.add("text");
		}
		mmsPartColumns.add("chset");
		mmsPartColumns.add("seq");
		mmsPartColumns.add("name");
		mmsPartColumns.add("cid");
		mmsPartColumns.add("cl");
		
		final Uri.Builder ub = CONVERSATIONS_URI.buildUpon();
		// The simple query parameter asks the conversations endpoint for thread rows that carry a
		// recipient_ids column.
		ub.appendQueryParameter("simple", "true");
		
		final Cursor threadsCursor = cp.query(ub.build(),
											 threadColumns.toArray(new String[threadColumns.size()]),
											 null, null, null);
		try {
		
		final int threadsIDColumnIndex = threadsCursor.getColumnIndexOrThrow("_id");
		final int threadsRecipientIDsColumnIndex = threadsCursor.getColumnIndexOrThrow("recipient_ids");
		final int threadsSize = threadsCursor.getCount();
		
		// The total counts every thread row, including threads later skipped for having no
		// address, and onDone fires for each of them too.
		listener.onProgress(threadsSize);
		
		out.attribute(null, "count", Integer.toString(threadsSize));
		
		Utils.verifyCursorAtEnd(threadsCursor);
		// Rows are walked with moveToPrevious, last to first; this visits rows only if the cursor
		// was left positioned after the last row.
		while (threadsCursor.moveToPrevious()) {
			listener.onDone();
			
			final int threadID = threadsCursor.getInt(threadsIDColumnIndex);
			final String recipientIDs = threadsCursor.getString(threadsRecipientIDsColumnIndex);
			
			/* Resolve the thread address */
			String address = null;
			{
				final StringBuilder sb = new StringBuilder();
				
				// recipient_ids is a space-separated list of canonical address IDs; empty tokens
				// from repeated spaces are skipped.
				for (final String recipientID : recipientIDs.split(" ")) {
					if (recipientID.equals("")) {
						continue;
					}
					
					final Uri.Builder builder = CANONICAL_ADDRESS_URI.buildUpon();
					builder.appendPath(recipientID);
					
					try {
						final Cursor c = cp.query(builder.build(), new String []{"address"}, null, null, null);

						String recipientAddress = null;
						final int index;

						// If the single-address endpoint returns no address column, the address is
						// looked up in the canonical addresses table by _id instead.
						if ( (index = c.getColumnIndex("address")) != -1 ) {
							if (c.moveToNext()) {
								recipientAddress = c.getString(index);
							}
						}
						else {
							final Cursor c2 = cp.query(CANONICAL_ADDRESSES_URI, new String []{"address"}, "_id = ?", new String []{recipientID}, null);

							if (c2.moveToNext()) {
								recipientAddress = c2.getString(c2.getColumnIndexOrThrow("address"));
							}

							c2.close();
						}

						c.close();

						if (recipientAddress != null) {
							if (sb.length() != 0) {
								sb.append(";");
							}

							sb.append(recipientAddress);
						}
					}
					catch (final IllegalStateException ise) {
						// Only this recipient is dropped; the rest of the thread's address is
						// still built.
						Log.w(TAG, "Skipping malformed recipient id: \"" + recipientID + "\"", ise);
					}
				}
				
				// Recipients are joined with ";", the separator readFrom splits on; if none
				// resolved, address stays null and the thread is skipped.
				if (sb.length() != 0) {
					address = sb.toString();
				}
			}
			
			/* Write the <thread> node for this thread */
			if (address != null) {
				out.startTag(XMLNS, "thread");
				out.attribute(null, "address", address);
				
				/* Query the SMS API for messages */
				{
					final Cursor smsCursor = cp.query(SMS_URI,
							smsColumns.toArray(new String []{}),
							"thread_id = ?",
							new String [] {
								Long.toString(threadID)
							},
							null);
					
					final int
					smsTypeColumnIndex            = smsCursor.getColumnIndexOrThrow("type"),
					smsDateColumnIndex            = smsCursor.getColumnIndexOrThrow("date"),
					smsDateSentColumnIndex        = smsCursor.getColumnIndex("date_sent"),
					smsAddressColumnIndex         = smsCursor.getColumnIndexOrThrow("address"),
					smsSubjectColumnIndex         = smsCursor.getColumnIndexOrThrow("subject"),
					smsBodyColumnIndex            = smsCursor.getColumnIndexOrThrow("body"),
					smsReadColumnIndex            = smsCursor.getColumnIndexOrThrow("read"),
					smsSeenColumnIndex            = smsCursor.getColumnIndex("seen"),
					smsServiceCenterColumnIndex   = smsCursor.getColumnIndexOrThrow("service_center"),
					smsStatusColumnIndex          = smsCursor.getColumnIndexOrThrow("status"),
					smsPriorityColumnIndex        = smsCursor.getColumnIndex("priority"),
					smsLockedColumnIndex          = smsCursor.getColumnIndex("locked");
					
					Utils.verifyCursorAtEnd(smsCursor);
					// Same reverse walk as the threads cursor.
					while (smsCursor.moveToPrevious()) {
						String body = smsCursor.getString(smsBodyColumnIndex);
						
						// A null body is written as empty text, so the sms element always carries
						// an encoding and text.
						if (body == null) {
							body = "";
						}
						
						out.startTag(XMLNS, "sms");
						
						{
							final int type = smsCursor.getInt(smsTypeColumnIndex);
							final String msgBox = MSG_BOX_TYPES.intToString.get(type);
							out.attribute(null, "msgBox", (msgBox != null) ? msgBox : Integer.toString(type));
						}
						
						out.attribute(null, "date", Utils.formatDate(smsCursor.getLong(smsDateColumnIndex)));
						
						// A date_sent of 0, or the column being absent, leaves out the dateSent
						// attribute; readFrom then falls back to date.
						final long dateSent = (smsDateSentColumnIndex != -1) ? smsCursor.getLong(smsDateSentColumnIndex) : 0;
						if (dateSent != 0) {
							out.attribute(null, "dateSent", Utils.formatDate(dateSent));
						}
						
						if (smsLockedColumnIndex != -1) {
							final int locked = smsCursor.getInt(smsLockedColumnIndex);
							final String lockedStr = Utils.BOOL_MAPPING.intToString.get(locked);
							out.attribute(null, "locked", (lockedStr != null) ? lockedStr : Integer.toString(locked));
						}
						
						if (smsSeenColumnIndex != -1) {
							final int seen = smsCursor.getInt(smsSeenColumnIndex);
							final String seenStr = Utils.BOOL_MAPPING.intToString.get(seen);
							out.attribute(null, "seen", (seenStr != null) ? seenStr : Integer.toString(seen));
						}
						
						{
							final int read = smsCursor.getInt(smsReadColumnIndex);
							final String readStr = Utils.BOOL_MAPPING.intToString.get(read);
							out.attribute(null, "read", (readStr != null) ? readStr : Integer.toString(read));
						}
						
						final int status;
						// Status -1 is left out, and readFrom writes "-1" back when the attribute
						// is absent.
						if ( (status = smsCursor.getInt(smsStatusColumnIndex)) != -1 ) {
							out.attribute(null, "status", Integer.toString(status));
						}
						
						if (smsPriorityColumnIndex != -1) {
							out.attribute(null, "priority", Integer.toString(smsCursor.getInt(smsPriorityColumnIndex)));
						}
						
						final String serviceCenter = smsCursor.getString(smsServiceCenterColumnIndex);
						
						if (serviceCenter != null) {
							out.attribute(null, "serviceCenter", serviceCenter);
						}
						
						final String smsAddress = smsCursor.getString(smsAddressColumnIndex);
						
						if (smsAddress != null) {
							out.attribute(null, "address", smsAddress);
						}
						
						final String subject = smsCursor.getString(smsSubjectColumnIndex);
						
						if (subject != null) {
							out.attribute(null, "subject", subject);
						}
						
						// Bodies with characters that XML cannot carry are stored as base64 of
						// their UTF-8 bytes; otherwise the body is written as plain text.
						final boolean base64 = Utils.hasInvalidXmlChar(body);
						out.attribute(null, "encoding", base64 ? "base64" : "plain");
						out.text(base64 ? Base64Codec.encode(body.getBytes("UTF-8"), 2) : body);
						
						out.endTag(XMLNS, "sms");
					}
					
					smsCursor.close();
				}

				/* Query the MMS API for messages */
				{
					final Cursor mmsCursor = cp.query(MMS_URI, mmsColumns.toArray(new String []{}),
							"thread_id = ?",
							new String []{Long.toString(threadID)},
							null);

					final int
                    mmsDateColumnIndex           = mmsCursor.getColumnIndexOrThrow("date"),
                    mmsDateSentColumnIndex       = mmsCursor.getColumnIndex("date_sent"),
                    mmsMessageIDColumnIndex      = mmsCursor.getColumnIndexOrThrow("_id"),
                    mmsTitleColumnIndex          = mmsCursor.getColumnIndexOrThrow("sub"),
                    mmsMessageTypeColumnIndex    = mmsCursor.getColumnIndexOrThrow("msg_box"),
                    mmsReadColumnIndex           = mmsCursor.getColumnIndexOrThrow("read"),
                    mmsSeenColumnIndex           = mmsCursor.getColumnIndex("seen"),
                    mmsTitleCharsetColumnIndex   = mmsCursor.getColumnIndexOrThrow("sub_cs"),
                    mmsLockedColumnIndex         = mmsCursor.getColumnIndex("locked"),
                    mmsContentTypeColumnIndex    = mmsCursor.getColumnIndexOrThrow("ct_t"),
                    mmsTypeColumnIndex           = mmsCursor.getColumnIndexOrThrow("m_type"),
                    mmsVersionColumnIndex        = mmsCursor.getColumnIndexOrThrow("v");
					
					Utils.verifyCursorAtEnd(mmsCursor);
					// MMS rows are walked in reverse like SMS; each one becomes an mms element
					// with addresses before parts.
					while (mmsCursor.moveToPrevious()) {
						out.startTag(XMLNS, "mms");
						
						/* Export the message box */
						{
							final int mmsMessageType = mmsCursor.getInt(mmsMessageTypeColumnIndex);
							final String mmsMessageTypeStr = MSG_BOX_TYPES.intToString.get(mmsMessageType);
							out.attribute(null, "msgBox", (mmsMessageTypeStr != null) ? mmsMessageTypeStr : Integer.toString(mmsMessageType));
						}
						
						/* Export the MMS version */
						{
							final int mmsVersion = mmsCursor.getInt(mmsVersionColumnIndex);
							final String mmsVersionStr = MMS_VERSIONS.intToString.get(mmsVersion);
							out.attribute(null, "version", (mmsVersionStr != null) ? mmsVersionStr : Integer.toString(mmsVersion));
						}
						
						/* Export the message type */
						{
							final int mmsType = mmsCursor.getInt(mmsTypeColumnIndex);
							final String mmsTypeStr = MMS_MESSAGE_TYPES.intToString.get(mmsType);
							out.attribute(null, "type", (mmsTypeStr != null) ? mmsTypeStr : Integer.toString(mmsType));
						}
						
						/* Export the content-type */
						{
							final String mmsContentType = mmsCursor.getString(mmsContentTypeColumnIndex);
							
							if (mmsContentType != null) {
								out.attribute(null, "contentType", mmsContentType);
							}
						}
						
						// The provider stores seconds, so the value is multiplied back to
						// milliseconds for the backup.
						out.attribute(null, "date", Utils.formatDate(1000L * mmsCursor.getLong(mmsDateColumnIndex)));
						
						/* Export the send date, if available */
						final long dateSent = (mmsDateSentColumnIndex != -1) ? mmsCursor.getLong(mmsDateSentColumnIndex) : 0;
						if (dateSent != 0) {
							out.attribute(null, "dateSent", Utils.formatDate(dateSent));
						}
						
						/* Export the lock status, if available */
						if (mmsLockedColumnIndex != -1) {
							final int locked = mmsCursor.getInt(mmsLockedColumnIndex);
							final String lockedStr = Utils.BOOL_MAPPING.intToString.get(locked);
							
							if (lockedStr != null) {
								out.attribute(null, "locked", lockedStr);
							}
							else {
								out.attribute(null, "locked", Integer.toString(locked));
							}
						}
						
						/* Export the 'seen' status, if available */
						if (mmsSeenColumnIndex != -1) {
							final int seen = mmsCursor.getInt(mmsSeenColumnIndex);
							final String seenStr = Utils.BOOL_MAPPING.intToString.get(seen);
							out.attribute(null, "seen", (seenStr != null) ? seenStr : Integer.toString(seen));
						}
						
						/* Export the 'read' status */
						{
							final int read = mmsCursor.getInt(mmsReadColumnIndex);
							final String readStr = Utils.BOOL_MAPPING.intToString.get(read);
							out.attribute(null, "read", (readStr != null) ? readStr : Integer.toString(read));
						}
						
						/* Export the subject, decoded with its charset */
						{
							final String title = mmsCursor.getString(mmsTitleColumnIndex);

							if (title != null) {
								final int titleCharset = mmsCursor.getInt(mmsTitleCharsetColumnIndex);
								// The subject is unpacked to raw bytes and decoded with sub_cs, so
								// a subject stored in any mapped charset is exported as readable
								// text.
								out.attribute(null, "subject", decodeBytes(latin1Bytes(title), titleCharset));
							}
						}
						
						/* Request the list of addresses for this MMS message */
						final long messageID = mmsCursor.getLong(mmsMessageIDColumnIndex);

						// Addresses for this message come from its addr sub-path, filtered again
						// by msg_id.
						final Cursor addressesCursor =
						cp.query(Uri.parse(MMS_URI + "/" + messageID + "/addr"),
								new String []{"type", "address", "charset"},
								"msg_id = ?",
								new String []{Long.toString(messageID)},
								null);
						
						final int
						mmsAddressesTypeColumnIndex    = addressesCursor.getColumnIndexOrThrow("type"),
						mmsAddressesAddressColumnIndex = addressesCursor.getColumnIndexOrThrow("address"),
						mmsAddressesCharsetIndex = addressesCursor.getColumnIndexOrThrow("charset");

						out.startTag(XMLNS, "addresses");
						
						while (addressesCursor.moveToNext()) {
							final String addressType;
							{
								final int addressTypeInt = addressesCursor.getInt(mmsAddressesTypeColumnIndex);
								final String addressTypeTmp = ADDRESS_TYPES.intToString.get(addressTypeInt);
								addressType = (addressTypeTmp != null) ? addressTypeTmp : Integer.toString(addressTypeInt);
							}
							final int charset = addressesCursor.getInt(mmsAddressesCharsetIndex);
							// Each address is decoded with its own charset column, like the
							// subject.
							final String addressText = decodeBytes(latin1Bytes(addressesCursor.getString(mmsAddressesAddressColumnIndex)), charset);

							out.startTag(XMLNS, "address");
							out.attribute(null, "type", addressType);
							out.text(addressText);
							out.endTag(XMLNS, "address");
						}
						
						addressesCursor.close();

						out.endTag(XMLNS, "addresses");
						
						/* Query the MMS API for message parts */
						{
							// Parts are selected by mid, the owning message ID, and walked
							// forward.
							final Cursor mmsPartCursor = cp.query(MMS_PART_URI, mmsPartColumns.toArray(new String []{}),
									"mid = ?",
									new String []{Long.toString(messageID)},
									null);
							
							final int
							mmsPartIDColumnIndex          = mmsPartCursor.getColumnIndexOrThrow("_id"),
							mmsPartContentTypeColumnIndex = mmsPartCursor.getColumnIndexOrThrow("ct"),
							mmsPartDataColumnIndex        = mmsPartCursor.getColumnIndexOrThrow("_data"),
							mmsPartTextColumnIndex        = mmsPartCursor.getColumnIndex("text"),
							mmsPartCharsetColumnIndex     = mmsPartCursor.getColumnIndexOrThrow("chset"),
							mmsPartSequenceColumnIndex    = mmsPartCursor.getColumnIndexOrThrow("seq"),
							mmsPartNameColumnIndex        = mmsPartCursor.getColumnIndexOrThrow("name"),
							mmsPartCIDColumnIndex         = mmsPartCursor.getColumnIndexOrThrow("cid"),
							mmsPartCLColumnIndex          = mmsPartCursor.getColumnIndexOrThrow("cl");
							
							while (mmsPartCursor.moveToNext()) {
								final long partID = mmsPartCursor.getLong(mmsPartIDColumnIndex);
								boolean external = false, include = true;
								InputStream partIn = null;
								
								// A non-null _data marks content kept in a file, which is read
								// through the helper provider with the part URI passed as the uri
								// query parameter.
								if ( (external = !mmsPartCursor.isNull(mmsPartDataColumnIndex)) ) {
									final Uri content = Uri.parse(MMS_PART_URI + "/" + partID);
									
									try {
										partIn = cp.resolver.openInputStream(Uri.parse("content://com.example.backupaddon.CP").buildUpon().appendQueryParameter("uri", content.toString()).build());
									}
									/* This would occur if the content files do not exist */
									catch (final FileNotFoundException fnfe) {
										// A part whose file cannot be opened is left out entirely,
										// while the rest of the message is still exported.
										Log.e(TAG, "An external MMS part is missing and will be excluded from the backup.", fnfe);
										include = false;
									}
								}
								
								if (include) {
									out.startTag(XMLNS, "part");
									
									/* Export the content-type */
									final String contentType = mmsPartCursor.getString(mmsPartContentTypeColumnIndex);
									out.attribute(null, "contentType", contentType);
									
									/* Export the order */
									final int order = mmsPartCursor.getInt(mmsPartSequenceColumnIndex);
									// A sequence of -1 is left out, and readFrom restores -1 when
									// order is absent.
									if (order != -1) {
										out.attribute(null, "order", Integer.toString(order));
									}
									
									/* Export the name, if any */
									final String name = mmsPartCursor.getString(mmsPartNameColumnIndex);

									if (name != null) {
										out.attribute(null, "name", name);
									}
									
									/* Export the CID, if any */
									final String cid = mmsPartCursor.getString(mmsPartCIDColumnIndex);

									if (cid != null) {
										out.attribute(null, "contentId", cid);
									}
									
									/* Export the CL, if any */
									final String cl = mmsPartCursor.getString(mmsPartCLColumnIndex);
									
									if (cl != null) {
										out.attribute(null, "contentLocation", cl);
									}
									
									final int charset = mmsPartCursor.getInt(mmsPartCharsetColumnIndex);

									/* Decide whether to store internal text or the BLOB data into the backup file */
									String text;
									boolean base64;
									
									if (external) {
										final ByteArrayOutputStream baos = new ByteArrayOutputStream();
										
										{
											final byte [] buffer = new byte[4096];
											int n;
											
											while ((n = partIn.read(buffer)) > 0) {
												baos.write(buffer, 0, n);
											}
											
											partIn.close();
										}

										baos.close();

										/* Check if the content type is a textual type and export accordingly */
										final boolean textContentType = ("text/plain".equals(contentType) ||
												                         "text/html".equals(contentType) ||
												                         "application/smil".equals(contentType));

										if (textContentType) {
											final byte [] bytes = baos.toByteArray();
											// Textual parts are decoded with their charset. If the
											// text has characters that XML cannot carry, the
											// original bytes are base64-encoded, not the decoded
											// text, so the import writes back the exact bytes.
											final String tmpText = decodeBytes(bytes, charset);
											base64 = Utils.hasInvalidXmlChar(tmpText);
											text = base64 ? Base64Codec.encode(bytes, 2) : tmpText;
										}
										else {
											base64 = true;
											text = Base64Codec.encode(baos.toByteArray(), 2);
										}
									}
									else {
										// Inline parts are exported from the text column, with
										// null treated as empty. A provider without that column
										// cannot export inline parts and the export aborts.
										if (mmsPartTextColumnIndex != -1) {
											String tmpText = mmsPartCursor.getString(mmsPartTextColumnIndex);
											if (tmpText == null) {
												tmpText = "";
											}
											base64 = Utils.hasInvalidXmlChar(tmpText);
											text = base64 ? Base64Codec.encode(tmpText.getBytes("UTF-8"), 2) : tmpText;
										}
										else {
											throw new RuntimeException();
										}
									}
									
									// The encoding attribute decides how readFrom turns this text
									// back into part content.
									out.attribute(null, "encoding", base64 ? "base64" : "plain");
									out.text(text);
									
									out.endTag(XMLNS, "part");
								}
							}
							
							mmsPartCursor.close();
						}

						out.endTag(XMLNS, "mms");
					}

					mmsCursor.close();
				}

				out.endTag(XMLNS, "thread");
			}
			else {
				Log.w(TAG, "This thread has no canonical address => excluding from backup.");
			}
		}
		
		} finally {
			// The threads cursor is closed even when writing fails partway through.
			threadsCursor.close();
		}
		
		// Closes the root element after all threads; endDocument then flushes the serializer.
		out.endTag(XMLNS, "threads");
		out.endDocument();
	}
}
