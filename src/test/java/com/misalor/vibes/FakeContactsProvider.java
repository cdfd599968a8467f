package com.misalor.vibes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part: the phone's contacts, a small ContentProvider for ContactsContract.AUTHORITY
 * backed by an in-memory SQLite database. It answers the queries the app makes: Contacts.CONTENT_URI,
 * Data.CONTENT_URI (structured names), Phone.CONTENT_URI and PhoneLookup.CONTENT_FILTER_URI. Contact
 * photos are not held (the query answers nothing).
 */
public class FakeContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	/**
	 * Creates the provider and registers it for ContactsContract.AUTHORITY.
	 */
	public static FakeContactsProvider install() {
		return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, has_phone_number INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
		return true;
	}

	/**
	 * Adds a contact with its name and, unless number is null, a number of the given
	 * Phone.TYPE_*, and tells the observers of Contacts.CONTENT_URI. Returns the contact's id.
	 */
	public long addContact(String displayName, String givenName, String number, int phoneType) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
		contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 0);
		long id = db.insert("contacts", null, contact);
		ContentValues name = new ContentValues();
		name.put(StructuredName.CONTACT_ID, id);
		name.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.DISPLAY_NAME, displayName);
		name.put(StructuredName.GIVEN_NAME, givenName);
		db.insert("data", null, name);
		if (number != null) {
			addNumber(id, number, phoneType);
		} else {
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		}
		return id;
	}

	/**
	 * Adds one more number to a contact and tells the observers of Contacts.CONTENT_URI.
	 */
	public void addNumber(long contactId, String number, int phoneType) {
		ContentValues phone = new ContentValues();
		phone.put(Phone.CONTACT_ID, contactId);
		phone.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.NUMBER, number);
		phone.put(Phone.TYPE, phoneType);
		db.insert("data", null, phone);
		db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] { contactId });
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		if (path.equals("/contacts")) {
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		} else if (path.equals("/data")) {
			return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
		} else if (path.equals("/data/phones")) {
			String where = "mimetype = ?" + (selection != null ? " AND (" + selection + ")" : "");
			List<String> args = new ArrayList<String>();
			args.add(Phone.CONTENT_ITEM_TYPE);
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
			return db.query("data", projection, where, args.toArray(new String[0]), null, null, sortOrder);
		} else if (path.startsWith("/phone_lookup/")) {
			return db.rawQuery("SELECT contacts._id, display_name, data1 AS number FROM contacts JOIN data ON contacts._id = contact_id"
					+ " WHERE mimetype = ? AND data1 = ?", new String[] { Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment() });
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
