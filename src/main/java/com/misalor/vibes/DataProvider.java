/*
 * Serves as the app's single store for vibe data. It keeps a fixed catalog of built-in vibes in a
 * static table and stores user-recorded custom vibes and contact-to-vibe assignments in a SQLite
 * database. It reads names and numbers from the system contacts provider and keeps settings in
 * SharedPreferences. Instances come from getInstance, a lazy singleton, or getNewInstance; both
 * pass the application context, and the constructor fills the catalog once and rebuilds the two
 * premium products. The database and preferences open lazily on first use and stay open until
 * close. A custom vibe's id is its custom_vibes row _id as a string, so vibe_id in the vibes table
 * holds either a catalog key or such a number.
 */
package com.misalor.vibes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;
import android.util.Log;

import com.b2a.billing.BillingService;
import com.b2a.billing.domain.Product;
import com.misalor.vibes.domain.Contact;
import com.misalor.vibes.domain.Vibe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DataProvider {

	/**
	 * Fallback vibe key: getContactVibe returns it for contacts with no row, and
	 * getContactVibeRelations leaves rows holding it out.
	 */
	public static final String DEFAULT_VIBE = "default";
	public static final String VIBE_OFF = "off";
	public static final String CREATE_CUSTOM_VIBE = "create_custom";

	private static final String TAG = DataProvider.class.getSimpleName();

	private static final String VIBE_TABLE_NAME = "vibes";
	private static final String VIBE_CONTACT_ID_COL = "contact_id";
	private static final String VIBE_VIBE_ID_COL = "vibe_id";
	private static final String VIBE_VIBE_IS_CUSTOM = "vibe_is_custom";

	private static final String CUSTOM_VIBE_TABLE_NAME = "custom_vibes";
	private static final String CUSTOM_VIBE_ID_COL = "_id";
	private static final String CUSTOM_VIBE_NAME_COL = "name";
	private static final String CUSTOM_VIBE_DATA_COL = "data";
	private static final String ANDROID_DEFAULT_ID = "_id";

	/**
	 * onUpgrade steps through versions 1 and 2, so raising this needs a matching step there.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "com.misalor.vibes.db";

	/**
	 * Preference keys are persisted on the device; renaming one makes the stored value unreachable
	 * and the getter falls back to its default.
	 */
	private static final String SETTING_STARTUP_COUNT = "startup_count";
	private static final String SETTING_DEFAULT_VIBE 		  = "default_vibe";
	private static final String SETTING_PAYMENT_METHOD = "payment_method";
	private static final String SETTING_SWIPED 		    = "swiped";
	private static final String SETTING_VIBE_DURING_CALL = "vibe_during_call";
	private static final String SETTING_CACHE_IS_PREMIUM_USER = "cache_is_premium";
	private static final String SETTING_CONTACT_PAGE_VIEW = "contact_page_view";

	private static final String SETTING_CUSTOM_VIBE_PLAY_COUNT = "play_count";

	/**
	 * Used only by getPreferedPaymentMethod, and only in builds that are neither AMAZON nor
	 * GOOGLE_MARKET, when no method has been stored yet.
	 */
	private static final BillingService.BillingServiceType DEFAULT_PAYMENT_TYPE = BillingService.BillingServiceType.GOOGLE;

	/**
	 * Passed unchanged as the sixth Vibe argument for every custom vibe built in this class.
	 */
	private static final int CUSTOM_VIBE_SLEEP = 500;


	/**
	 * Static but reassigned by every constructor call, so both are null until the first
	 * DataProvider is built.
	 */
	public static Product PREMIUM_PRODUCT_LOW_PRICE;
	public static Product PREMIUM_PRODUCT;

	/**
	 * Shared by all instances and filled once by createVibes; getVibes hands out a copy, so
	 * callers cannot change it through that method.
	 */
	private static final Hashtable<String, Vibe> VIBES = new Hashtable<String, Vibe>(); // VIBE_ID -> VIBE

	private static DataProvider instance;
	private SQLiteDatabase _db;
	private DatabaseHelper databaseHelper;

	private SharedPreferences preferences;
	private Context ctx;

    /**
     * Private, so only the two factory methods call it, and both pass the application context.
     */
    private DataProvider(Context ctx) {
        this.ctx = ctx;

		createVibes();

		PREMIUM_PRODUCT = new Product("premium_managed", ctx.getString(R.string.product_premium_title), ctx.getString(R.string.product_premium_description), 1.99f);
		PREMIUM_PRODUCT_LOW_PRICE = new Product("premium_low_managed", ctx.getString(R.string.product_premium_low_title), ctx.getString(R.string.product_premium_low_description), 0.99f);
	}

	public static synchronized DataProvider getInstance(Context ctx) {
		if (instance == null) {
			instance = new DataProvider(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Collects the Product of every catalog vibe that has one, which means the six premium
	 * entries, then appends the two premium products; the vibe products come in Hashtable
	 * iteration order, not the insertion order in createVibes.
	 */
	public List<Product> getPremiumProducts() {
		List<Product> l = new ArrayList<Product>();
		for (Vibe v : VIBES.values()) {
			if (v.getProduct() != null) {
				l.add(v.getProduct());
			}
		}
		l.add(PREMIUM_PRODUCT);
		l.add(PREMIUM_PRODUCT_LOW_PRICE);
		return l;
	}

	/**
	 * Returns an instance that is not stored as the singleton and owns its own database handle;
	 * the catalog is not refilled, but the static premium products are recreated.
	 */
	public static DataProvider getNewInstance(Context ctx) {
		return new DataProvider(ctx.getApplicationContext());
	}

	/**
	 * The size check keeps later constructions from refilling the table, so vibe names come from
	 * the string resources as they were on the first fill. Premium entries use the same string as
	 * both catalog key and Product id, and those are the ids onUpgrade renames old rows to.
	 */
	private void createVibes() {
		if (VIBES.size() <= 0) {
			VIBES.put(DEFAULT_VIBE, new Vibe(DEFAULT_VIBE, ctx.getString(R.string.vibe_name_default), Vibe.ItemType.DEFAULT, -1, 1, 2000, 1, true));
			VIBES.put(VIBE_OFF, new Vibe(VIBE_OFF, ctx.getString(R.string.vibe_name_off), Vibe.ItemType.STANDARD, -1, 0, 0, 1, true));
			VIBES.put("knock_knock", new Vibe("knock_knock", ctx.getString(R.string.vibe_name_knockknock), Vibe.ItemType.STANDARD, 18, 3, 1000, 2, true));
			VIBES.put("heartbeat", new Vibe("heartbeat", ctx.getString(R.string.vibe_name_heartbeat), Vibe.ItemType.STANDARD, 71, 1, 3000, 5, true));
			VIBES.put("bee", new Vibe("bee", ctx.getString(R.string.vibe_name_bee), Vibe.ItemType.STANDARD, 30, 3, 1000, 4, true));
            VIBES.put("ramp_down", new Vibe("ramp_down", ctx.getString(R.string.vibe_name_rampdown), Vibe.ItemType.STANDARD, 39, 2, 1800, 3, true));
			VIBES.put("crash", new Vibe("crash", ctx.getString(R.string.vibe_name_crash), Vibe.ItemType.STANDARD, 57, 2, 2000, 6, true));
			VIBES.put("boss", new Vibe("boss", ctx.getString(R.string.vibe_name_boss), Vibe.ItemType.STANDARD, 63, 1, 2100, 7, true));

			VIBES.put("weapon_managed", new Vibe("weapon_managed", ctx.getString(R.string.vibe_name_weapon), Vibe.ItemType.PREMIUM, 84, 1, 2000, 101, true, new Product("weapon_managed", ctx.getString(R.string.vibe_name_weapon), ctx.getString(R.string.vibe_name_weapon), .99f)));
		    VIBES.put("explosion_managed", new Vibe("explosion_managed", ctx.getString(R.string.vibe_name_explosion), Vibe.ItemType.PREMIUM, 79, 2, 2000, 104, true, new Product("explosion_managed", ctx.getString(R.string.vibe_name_explosion), ctx.getString(R.string.vibe_name_explosion), .99f)));
            VIBES.put("bounce_managed", new Vibe("bounce_managed", ctx.getString(R.string.vibe_name_bounc), Vibe.ItemType.PREMIUM, 65, 1, 2000, 105, true, new Product("bounce_managed", ctx.getString(R.string.vibe_name_bounc), ctx.getString(R.string.vibe_name_bounc), .99f)));
            VIBES.put("engine_managed", new Vibe("engine_managed", ctx.getString(R.string.vibe_name_engine), Vibe.ItemType.PREMIUM, 112, 1, 2000, 103, true, new Product("engine_managed", ctx.getString(R.string.vibe_name_engine), ctx.getString(R.string.vibe_name_engine), .99f)));
            VIBES.put("ramp_up_managed", new Vibe("ramp_up_managed", ctx.getString(R.string.vibe_name_rampup), Vibe.ItemType.PREMIUM, 33, 2, 1800, 102, true, new Product("ramp_up_managed", ctx.getString(R.string.vibe_name_rampup), ctx.getString(R.string.vibe_name_rampup), .99f)));
		    VIBES.put("alert_managed", new Vibe("alert_managed",ctx.getString(R.string.vibe_name_alert), Vibe.ItemType.PREMIUM, 21, 4, 600, 106, true, new Product("alert_managed",ctx.getString(R.string.vibe_name_alert), ctx.getString(R.string.vibe_name_alert), .99f)));
			VIBES.put(CREATE_CUSTOM_VIBE, new Vibe(CREATE_CUSTOM_VIBE, ctx.getString(R.string.vibe_name_custom), Vibe.ItemType.CUSTOM, 0, 0, 0, 0, false));
		}
	}

	/**
	 * Opening with getWritableDatabase runs onCreate or onUpgrade on first use; the handle is kept
	 * until close.
	 */
	private synchronized SQLiteDatabase getDatabse() {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(ctx);
		}

		if (_db == null) {
			_db = databaseHelper.getWritableDatabase();
		}
		return _db;
	}

	/**
	 * Nulls both fields so that a later getDatabse can open a new helper and database on this same
	 * instance.
	 */
	public void close() {
		if (databaseHelper != null) {
			databaseHelper.close();
			databaseHelper = null;
		}

		if (_db != null) {
			_db.close();
			_db = null;
		}
	}

	/**
	 * The next getInstance call then builds a fresh instance, which reopens the database on
	 * demand.
	 */
	public void closeAndRemoveInstance() {
		close();
		instance = null;
	}

	/**
	 * Any failure while closing during finalization is swallowed.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try {
			close();
		} catch (Throwable e) {
			// ignore
		}
	}

	/**
	 * Starts from a copy of the catalog and adds each custom vibe under its numeric id string,
	 * which does not collide with any named catalog key.
	 */
	public Hashtable<String, Vibe> getVibes() {
		// VIBES:
		Hashtable<String, Vibe> vt = new Hashtable<String, Vibe>(VIBES);

		// CUST VIBES:
		final List<Vibe> vl = getCustomVibes();
		for (Vibe v : vl) {
			vt.put(v.getId(), v);
		}
		return vt;
	}

	/**
	 * The lower price applies when the caller reports that a vibe was already purchased.
	 */
	public Product getPremiumProduct(boolean alreadyVibePurchased) {
		return (alreadyVibePurchased) ? PREMIUM_PRODUCT_LOW_PRICE : PREMIUM_PRODUCT;
	}
	
	/**
	 * Maps contact id to vibe id for every assigned contact except those explicitly set to
	 * DEFAULT_VIBE; contacts with no row are absent too.
	 */
	public Hashtable<Long, String> getContactVibeRelations() {
		final Cursor c = getDatabse().query(VIBE_TABLE_NAME, new String[] { VIBE_CONTACT_ID_COL, VIBE_VIBE_ID_COL }, VIBE_VIBE_ID_COL + "!=?", new String[] { DEFAULT_VIBE },
				null, null, null);
		final Hashtable<Long, String> res = new Hashtable<Long, String>();
		while (c.moveToNext()) {
			res.put(c.getLong(0), c.getString(1));
		}
		c.close();
		return res;
	}

	/**
	 * Exact match on vibe_id; custom vibes are matched by their numeric id string.
	 */
	public List<Long> getVibeContacts(String vibeId) {
		final Cursor c = getDatabse().query(VIBE_TABLE_NAME, new String[] { VIBE_CONTACT_ID_COL }, VIBE_VIBE_ID_COL + "=?", new String[] { vibeId }, null, null, null);
		final List<Long> res = new ArrayList<Long>();
		while (c.moveToNext()) {
			res.add(c.getLong(0));
		}
		c.close();
		return res;
	}

	/**
	 * Wraps the id in a one-element list; the contact name is not needed for the lookup.
	 */
	public Vibe getContactVibe(long contactId) {
		List<Contact> cl = new ArrayList<Contact>();
		cl.add(new Contact(contactId, null));
		return getContactVibe(cl);
	}

	// Returns the vibe shared by all given contacts, or null if they differ
	public Vibe getContactVibe(List<Contact> contacts) {
		// The guard is needed because deleteCharAt below would throw on an empty builder.
		if (contacts.size() == 0) {
			return null;
		}
		// Builds the IN list from numeric ids; for contacts 5 and 7 the loop gives "5,7," and the
		// trailing comma is removed.
		StringBuilder where = new StringBuilder();
		for (Contact c : contacts) {
			where.append(String.valueOf(c.getId()) + ",");
		}
		where.deleteCharAt(where.length() - 1);

		Cursor c = null;
		try {
			c = getDatabse().query(VIBE_TABLE_NAME, new String[] { VIBE_VIBE_ID_COL }, VIBE_CONTACT_ID_COL + " in (" + where.toString() + ")", null, null, null, null);
			String vibeId = DEFAULT_VIBE;
			// contact_id is the primary key, so the count equals the list size only if every
			// contact has a row and no id repeats. With 5 and 7 both on "bee", vibeId starts as
			// "bee". With only 5 on "bee", the count is 1, vibeId stays "default", and the loop
			// below meets "bee" and returns null. With no rows at all, the default vibe is
			// returned.
			if (c.getCount() == contacts.size()) {
				c.moveToFirst();
				vibeId = c.getString(0);
			}
			// After moveToFirst the loop starts at the second row; without it, the cursor is
			// before the first row, so every row is compared with "default".
			while (c.moveToNext()) {
				String vid = c.getString(0);
				if (!vibeId.equals(vid)) {
					return null;
				}
				vibeId = vid;
			}

			// Catalog keys are checked first; anything else is looked up as a custom vibe, which
			// gives null if that row was deleted.
			if (VIBES.containsKey(vibeId)) {
				return VIBES.get(vibeId);
			}
			return getCustomVibe(vibeId);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Works as an upsert: one row per contact because contact_id is the primary key. Saving
	 * DEFAULT_VIBE still writes a row rather than removing it.
	 */
	public void saveContactVibe(long contactId, String vibeId) {

		ContentValues values = new ContentValues();
		values.put(VIBE_VIBE_ID_COL, vibeId);

		String where = VIBE_CONTACT_ID_COL + "=?";
		String[] whereArgs = new String[] { "" + contactId };

		SQLiteDatabase db = getDatabse();
		// Reads all columns only to test whether the contact already has a row.
		Cursor contactCursor = db.query(VIBE_TABLE_NAME, null, where, whereArgs, null, null, null);
		if (!contactCursor.moveToFirst()) {
			values.put(VIBE_CONTACT_ID_COL, contactId);
			db.insert(VIBE_TABLE_NAME, null, values);
		} else {
			db.update(VIBE_TABLE_NAME, values, where, whereArgs);
		}
		contactCursor.close();
	}

	/**
	 * Returns only contacts with a phone number, sorted by display name ignoring case; a null
	 * cursor yields an empty list.
	 */
	public List<Contact> getContacts() {		
		Cursor c = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME }, ContactsContract.Contacts.HAS_PHONE_NUMBER+"=1", null,
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE");
		List<Contact> contacts = new ArrayList<Contact>();
		if (c != null) {
			int idIdx = c.getColumnIndex(ContactsContract.Contacts._ID);
			int nameIdx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			while (c.moveToNext()) {
				final long id = c.getLong(idIdx);
				final String name = c.getString(nameIdx);
				contacts.add(new Contact(id, name));
			}
			c.close();
		}
		return contacts;
	}

	/**
	 * Reads the given name from the contact's first structured-name data row; it returns null when
	 * there is none.
	 */
	public String getContactFirstName(long contactId) {		
		final String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
		final String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId+"" };
		final Cursor nameCur = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME },
				whereName, whereNameParams, null);
		String fname = null;
		if (nameCur.moveToFirst()) {
			final int idx = nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
			fname = nameCur.getString(idx);
		}
		nameCur.close();
		return fname;
	}

	/**
	 * Prefers the first number of TYPE_MOBILE; if there is none, it returns the first number of
	 * any type, or null when the contact has no numbers. The cursor is closed before the early
	 * return as well.
	 */
	public String getContactMobilePhoneNumber(long contactId) {		
		final int MOB_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		final Cursor phones = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
		String firstNumber = null;
		while (phones.moveToNext()) {
			if (phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) == MOB_TYPE) {
				final String mobNum = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				phones.close();
				return mobNum;
			}
			if (firstNumber == null) {
				firstNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
		}
		phones.close();
		return firstNumber;
	}

	//CUSTOM VIBES:

	public List<Vibe> getCustomVibes() {
		// Both id constants name the _id column, so indexes 0 and 1 read the same row id.
		final Cursor c = getDatabse().query(CUSTOM_VIBE_TABLE_NAME,
				new String[] { ANDROID_DEFAULT_ID, CUSTOM_VIBE_ID_COL, CUSTOM_VIBE_NAME_COL }, null, null, null, null, null);
		final List<Vibe> vibes = new ArrayList<Vibe>();
		while (c.moveToNext()) {
			// The vibe id is the row id as a string, e.g. row 12 gives "12", which is what contact
			// assignments store.
			vibes.add(new Vibe("" + c.getInt(1), c.getString(2), Vibe.ItemType.CUSTOM, -1, 1, CUSTOM_VIBE_SLEEP, c.getInt(0), true));
		}
		c.close();
		return vibes;
	}

	/**
	 * Returns null when no row has this _id; the name and the int argument come from the stored
	 * row.
	 */
	public Vibe getCustomVibe(String id) {
		final Cursor c = getDatabse().query(CUSTOM_VIBE_TABLE_NAME,
				new String[] { ANDROID_DEFAULT_ID, CUSTOM_VIBE_NAME_COL }, ANDROID_DEFAULT_ID + "=?", new String[] { id }, null, null, null);
		try {
			if (c.moveToFirst()) {
				return new Vibe(id, c.getString(1), Vibe.ItemType.CUSTOM, -1, 1, CUSTOM_VIBE_SLEEP, c.getInt(0), true);
			}
			return null;
		} finally {
			c.close();
		}
	}			

	/**
	 * Serializes the list with Java object serialization and stores the bytes with the name.
	 * SQLiteDatabase.insert returns -1 instead of throwing when the insert fails, such as on the
	 * UNIQUE name, and any such failure is reported as a duplicate name.
	 */
	public Vibe saveCustomVibe(String name, List<CustomViBeRecorder.RecordElement> l) throws IOException, DublicateNameException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(l);
		oos.close();
		// Trimmed before insert, so "Bee " and "Bee" collide on the UNIQUE name.
		name = name.trim();
		final byte[] data = baos.toByteArray();
		final ContentValues values = new ContentValues();
		values.put(CUSTOM_VIBE_NAME_COL, name);
		values.put(CUSTOM_VIBE_DATA_COL, data);
		// The row id is narrowed to int and becomes the new vibe's id string.
		final int id = (int) getDatabse().insert(CUSTOM_VIBE_TABLE_NAME, null, values);
		if (id < 0) {
			throw new DublicateNameException(name);
		}
		return new Vibe("" + id, name, Vibe.ItemType.CUSTOM, -1, 1, CUSTOM_VIBE_SLEEP, id, true);
	}

	/**
	 * The name is stored as given, without the trim that saveCustomVibe applies.
	 */
	public void setCustomVibeName(String vibeId, String name) throws DublicateNameException {
		final ContentValues values = new ContentValues();
		values.put(CUSTOM_VIBE_NAME_COL, name);
		final int count;
		try {
			// A UNIQUE conflict on the name surfaces here as SQLiteConstraintException; an id with
			// no row updates nothing and is not treated as an error.
			count = getDatabse().update(CUSTOM_VIBE_TABLE_NAME, values, ANDROID_DEFAULT_ID + "=?", new String[] { vibeId });
		} catch (SQLiteConstraintException e) {
			// name column is UNIQUE
			throw new DublicateNameException(name);
		}
		if (count < 0) {
			throw new DublicateNameException(name);
		}
	}

	/**
	 * Also removes every contact assignment to this vibe, so those contacts fall back to the
	 * default in getContactVibe.
	 */
	public void deleteCustomVibe(String vibeId) {
		final SQLiteDatabase db = getDatabse();
		String[] whereArgs = new String[] { vibeId };
		db.delete(CUSTOM_VIBE_TABLE_NAME, ANDROID_DEFAULT_ID + "=?", whereArgs);
		db.delete(VIBE_TABLE_NAME, VIBE_VIBE_ID_COL + "=?", whereArgs);
	}

	/**
	 * Reverses saveCustomVibe's serialization. It returns null when the id has no row and throws
	 * if the stored bytes cannot be read back as objects.
	 */
	public List<CustomViBeRecorder.RecordElement> getCustomVibeData(String id) throws StreamCorruptedException, IOException, ClassNotFoundException {
		final Cursor c = getDatabse().query(CUSTOM_VIBE_TABLE_NAME, new String[] { CUSTOM_VIBE_DATA_COL }, ANDROID_DEFAULT_ID + "=?", new String[] { id }, null, null, null);
		try {
			if (c.moveToFirst()) {
				byte[] data = c.getBlob(0);
				final ByteArrayInputStream bais = new ByteArrayInputStream(data);
				final ObjectInputStream ois = new ObjectInputStream(bais);
				return (List<CustomViBeRecorder.RecordElement>) ois.readObject();
			}
			return null;
		} finally {
			c.close();
		}		
	}
	
	/**
	 * Returns 0 when the key was never stored.
	 */
	@Deprecated
	public int getAppStartCount() {
		return getSharedPreferences().getInt(SETTING_STARTUP_COUNT, 0);
	}
	
	/**
	 * Reads, increments and commits synchronously, returning the new value, so the first call
	 * returns 1.
	 */
	public int incrementCustomViewPlayCount(){
		final SharedPreferences prefs = getSharedPreferences();
		int c = prefs.getInt(SETTING_CUSTOM_VIBE_PLAY_COUNT, 0);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(SETTING_CUSTOM_VIBE_PLAY_COUNT, ++c);
		edit.commit();
		return c;
	}

	/**
	 * Resolves the stored id against the catalog first, then the custom vibes. If neither matches,
	 * as for a deleted custom vibe "12", it returns the catalog's default vibe.
	 */
	public Vibe getDefaultVibe() {
		final String vid = getSharedPreferences().getString(SETTING_DEFAULT_VIBE, DEFAULT_VIBE);
		Vibe v;
		if (!VIBES.containsKey(vid)) {
			final List<Vibe> custVibes = getCustomVibes();
			Iterator<Vibe> iterator = custVibes.iterator();
			while (iterator.hasNext()) {
				Vibe vc = iterator.next();
				if (vc.getId().equals(vid)) {
					return vc;
				}
			}
			v = VIBES.get(DEFAULT_VIBE);
		} else {
			v = VIBES.get(vid);
		}
		return v;
	}

	/**
	 * Stores only the id; getDefaultVibe resolves it again on every read.
	 */
	public void setDefaultVibe(Vibe v) {
		final SharedPreferences prefs = getSharedPreferences();
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString(SETTING_DEFAULT_VIBE, v.getId());
		edit.commit();
	}

	/**
	 * The build's release setting decides first: AMAZON gives PAYPAL and GOOGLE_MARKET gives
	 * GOOGLE. Otherwise the stored string is upper-cased and resolved with valueOf, which throws
	 * if it names no constant.
	 */
	public BillingService.BillingServiceType getPreferedPaymentMethod() {
		BillingService.BillingServiceType type;
		if (Config.RELEASE == Config.Release.AMAZON) {
			type = BillingService.BillingServiceType.PAYPAL;
		} else if (Config.RELEASE == Config.Release.GOOGLE_MARKET) {
			type = BillingService.BillingServiceType.GOOGLE;
		} else {
			final SharedPreferences prefs = getSharedPreferences();
			final String typeName = prefs.getString(SETTING_PAYMENT_METHOD, DEFAULT_PAYMENT_TYPE.toString());
			type = BillingService.BillingServiceType.valueOf(typeName.toUpperCase());
		}
		return type;
	}

	public void setPreferedPaymentMethod(BillingService.BillingServiceType type) {
		final SharedPreferences prefs = getSharedPreferences();
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString(SETTING_PAYMENT_METHOD, type.toString());
		edit.commit();
	}
	
	/**
	 * One-way flag; nothing in this class resets it to false.
	 */
	public void setSwiped() {
		final SharedPreferences prefs = getSharedPreferences();
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(SETTING_SWIPED, true);
		edit.commit();
	}
	
	public boolean hasSwiped() {
		return getSharedPreferences().getBoolean(SETTING_SWIPED, false);
	}

	/**
	 * Defaults to false when never set.
	 */
	public void setVibeDuringCall(boolean enable) {
		final SharedPreferences prefs = getSharedPreferences();
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(SETTING_VIBE_DURING_CALL, enable);
		edit.commit();
	}

	public boolean getVibeDuringCall() {
		return getSharedPreferences().getBoolean(SETTING_VIBE_DURING_CALL, false);
	}

	/**
	 * Only a locally stored copy; the getter returns false until something stores true.
	 */
	public void setCacheIsPremiumUser(boolean isPremium) {
		final SharedPreferences prefs = getSharedPreferences();
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(SETTING_CACHE_IS_PREMIUM_USER, isPremium);
		edit.commit();
	}

	public boolean getCacheIsPremiumUser() {
		return getSharedPreferences().getBoolean(SETTING_CACHE_IS_PREMIUM_USER, false);
	}
	
	public int getContactPageViewCount() {
		return getSharedPreferences().getInt(SETTING_CONTACT_PAGE_VIEW, 0);
	}
	
	/**
	 * Read-increment-commit, returning the new count, so the first call returns 1.
	 */
	public int incrementContactPageViewCount() {
		final SharedPreferences prefs = getSharedPreferences();
		final SharedPreferences.Editor edit = prefs.edit();
		
		//update counter
		int currentCount = prefs.getInt(SETTING_CONTACT_PAGE_VIEW, 0);
		currentCount++;
		edit.putInt(SETTING_CONTACT_PAGE_VIEW, currentCount);
		edit.commit();
		
		return currentCount;
	}
	
	/**
	 * The preferences file is named after this class's simple name, so every instance shares it,
	 * and renaming the class would switch to an empty file.
	 */
	private SharedPreferences getSharedPreferences() {
		if (preferences == null) {
			preferences = ctx.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
		}
		return preferences;
	}

	/**
	 * Inner class, created only by getDatabse, and it uses the outer constants for names and
	 * schema.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when no database file exists and creates both tables at the current schema.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		/**
		 * Applies steps in order and bumps oldVersion after each, so a version 1 database runs
		 * both steps: 1 to 2 adds the column and the custom table, and 2 to 3 renames the premium
		 * ids.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 1) {
                Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                // Existing rows get 0 through the column default.
                db.execSQL("ALTER TABLE "+VIBE_TABLE_NAME+" ADD "+VIBE_VIBE_IS_CUSTOM + " integer DEFAULT 0");

                //create custom tables:

                createCustomVibesTable(db);

                ++oldVersion;
            }
            if (oldVersion == 2) {
                Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);

                // rename premium vibe ids to their managed product ids
                ContentValues values = new ContentValues();
                // Moves stored assignments from the old premium ids to the keys now used in the
                // catalog, so getContactVibe still finds them.
                values.put(VIBE_VIBE_ID_COL, "weapon_managed");
                db.update(VIBE_TABLE_NAME, values, VIBE_VIBE_ID_COL +"=?",new String[]{"weapon"});    
               
                values.clear();
                values.put(VIBE_VIBE_ID_COL, "explosion_managed");
                db.update(VIBE_TABLE_NAME, values, VIBE_VIBE_ID_COL +"=?",new String[]{"explosion"});

                values.clear();
                values.put(VIBE_VIBE_ID_COL, "bounce_managed");
                db.update(VIBE_TABLE_NAME, values, VIBE_VIBE_ID_COL +"=?",new String[]{"bounce"});

                values.clear();
                values.put(VIBE_VIBE_ID_COL, "engine_managed");
                db.update(VIBE_TABLE_NAME, values, VIBE_VIBE_ID_COL +"=?",new String[]{"engine"});

                values.clear();
                values.put(VIBE_VIBE_ID_COL, "ramp_up_managed");
                db.update(VIBE_TABLE_NAME, values, VIBE_VIBE_ID_COL +"=?",new String[]{"ramp_up"});

                ++oldVersion;
            }
        }

		/**
		 * Fresh installs get both tables; upgrades from version 1 add the custom table in
		 * onUpgrade.
		 */
		private void createTables(SQLiteDatabase db) {
			createVibesTable(db);
			createCustomVibesTable(db);
		}

		private void createVibesTable(SQLiteDatabase db) {
			// contact_id as INTEGER PRIMARY KEY allows one row per contact, which saveContactVibe
			// and getContactVibe rely on.
			db.execSQL("CREATE TABLE " + VIBE_TABLE_NAME + "(" + VIBE_CONTACT_ID_COL + " INTEGER PRIMARY KEY, " + VIBE_VIBE_ID_COL + " TEXT, " + 
					VIBE_VIBE_IS_CUSTOM+" INTEGER"+")");
		}

		private void createCustomVibesTable(SQLiteDatabase db) {
			// _id is assigned by SQLite on insert and becomes the custom vibe id; the UNIQUE name
			// is what makes duplicate names fail.
			db.execSQL("CREATE TABLE " + CUSTOM_VIBE_TABLE_NAME + "(" + ANDROID_DEFAULT_ID + " INTEGER PRIMARY KEY, " + 
					CUSTOM_VIBE_NAME_COL + " TEXT UNIQUE, " + CUSTOM_VIBE_DATA_COL + " BLOB)");
		}
	}
}
