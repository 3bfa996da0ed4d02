// Stand-in for the phone's message store and address book, a device that can't be had here: one
// ContentProvider serving the authorities sms, mms, mms-sms and com.android.contacts with the URIs
// and columns the app uses, kept in an in-memory SQLite database that runs the app's own
// selections. Every change notifies content://mms-sms/, as a phone's store does; MMS part bytes
// are served through openFile.
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhoneStoreProvider extends ContentProvider {
	/** Register one instance under all four authorities. */
	public static final String AUTHORITIES = "sms;mms;mms-sms;com.android.contacts";
	public static final Uri CHANGE_URI = Uri.parse("content://mms-sms/");

	private static final int SMS = 0, SMS_INBOX = 1, SMS_ID = 2, MMS = 3, MMS_INBOX = 4, MMS_ADDR = 5,
			MMS_PART = 6, MMS_PART_ID = 7, CONVERSATION = 8, PHONE_LOOKUP = 9, CONTACTS = 10,
			CONTACT_ID = 11, PHONES = 12;
	/** The table behind each URI kind. */
	private static final String[] TABLES = { "sms", "sms", "sms", "pdu", "pdu", "addr", "part", "part",
			null, null, "contacts", "contacts", "phones" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("sms", null, SMS);
		MATCHER.addURI("sms", "inbox", SMS_INBOX);
		MATCHER.addURI("sms", "#", SMS_ID);
		MATCHER.addURI("mms", null, MMS);
		MATCHER.addURI("mms", "inbox", MMS_INBOX);
		MATCHER.addURI("mms", "#/addr", MMS_ADDR);
		MATCHER.addURI("mms", "part", MMS_PART);
		MATCHER.addURI("mms", "part/#", MMS_PART_ID);
		MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION);
		MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
		MATCHER.addURI("com.android.contacts", "contacts/#", CONTACT_ID);
		MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
	}

	private SQLiteDatabase m_db;

	@Override
	public boolean onCreate() {
		m_db = SQLiteDatabase.create(null);
		m_db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
				+ " person TEXT, date INTEGER, protocol TEXT, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
				+ " status TEXT, type INTEGER DEFAULT 1, reply_path_present TEXT, subject TEXT, body TEXT,"
				+ " service_center TEXT)");
		m_db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
				+ " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub TEXT, msg_box INTEGER DEFAULT 1)");
		m_db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT,"
				+ " type INTEGER)");
		m_db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, cl TEXT,"
				+ " text TEXT, data BLOB)");
		m_db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
		m_db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " data1 TEXT, digits TEXT)");
		m_db.execSQL("CREATE VIEW phone_lookup AS SELECT c._id AS _id, c.display_name AS display_name,"
				+ " p.data1 AS number, p.digits AS digits FROM phones p JOIN contacts c ON c._id = p.contact_id");
		return true;
	}

	/** The rows a URI stands for, before the caller's own selection. */
	private static String uriWhere(Uri uri, int code) {
		switch (code) {
		case SMS_INBOX:
			return "type=1";
		case MMS_INBOX:
			return "msg_box=1";
		case MMS_ADDR:
			return "msg_id=" + Long.parseLong(uri.getPathSegments().get(0));
		case SMS_ID:
		case MMS_PART_ID:
		case CONTACT_ID:
			return "_id=" + Long.parseLong(uri.getLastPathSegment());
		default:
			return null;
		}
	}

	private static String and(String where, String selection) {
		if (selection == null || selection.length() == 0) {
			return where;
		}
		return where == null ? selection : "(" + where + ") AND (" + selection + ")";
	}

	private static int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int code = match(uri);
		if (code == PHONE_LOOKUP) {
			// The stored digits must match exactly, and the caller's selection and arguments are
			// unused; the phone's PhoneLookup matches numbers loosely, for example with or without
			// a country code.
			return m_db.query("phone_lookup", projection, "digits=?",
					new String[] { digits(uri.getLastPathSegment()) }, null, null, sortOrder);
		}
		return m_db.query(TABLES[code], projection, and(uriWhere(uri, code), selection), selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		ContentValues row = new ContentValues(values);
		// Only type is forced here, whereas the phone's SMS store also fills in date and thread_id
		// when they are missing; this stub leaves them null.
		if (code == SMS_INBOX) {
			row.put("type", 1);
		} else if (code == MMS_ADDR) {
			row.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
		} else if (code == PHONES) {
			row.put("digits", digits(row.getAsString("data1")));
		}
		long id = m_db.insert(TABLES[code], null, row);
		changed();
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count;
		if (code == CONVERSATION) {
			String where = and("thread_id=" + Long.parseLong(uri.getLastPathSegment()), selection);
			count = m_db.update("sms", values, where, selectionArgs) + m_db.update("pdu", values, where, selectionArgs);
		} else {
			count = m_db.update(TABLES[code], values, and(uriWhere(uri, code), selection), selectionArgs);
		}
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = m_db.delete(TABLES[code], and(uriWhere(uri, code), selection), selectionArgs);
		changed();
		return count;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(CHANGE_URI, null);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (match(uri) != MMS_PART_ID) {
			throw new FileNotFoundException(uri.toString());
		}
		Cursor c = m_db.query("part", new String[] { "data" }, uriWhere(uri, MMS_PART_ID), null, null, null, null);
		byte[] data = c.moveToFirst() ? c.getBlob(0) : null;
		c.close();
		if (data == null) {
			throw new FileNotFoundException(uri.toString());
		}
		try {
			File file = File.createTempFile("part", null, getContext().getCacheDir());
			file.deleteOnExit();
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			// The file is always opened read-only, whatever mode asks for, and from a new
			// temporary copy; the phone's MMS store opens the part's own file in the requested
			// mode.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri) {
		// Always returns null, unlike the phone's stores, which report a MIME type for each URI
		// kind.
		return null;
	}
}
