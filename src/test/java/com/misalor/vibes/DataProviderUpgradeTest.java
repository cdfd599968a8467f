/*
 * Writes by hand a database in the layout of schema version 1 and then of version 2, opens it
 * through DataProvider.getNewInstance so that its helper upgrades it, and checks the renamed
 * contact vibe ids and the custom vibe table afterwards.
 */
package com.misalor.vibes;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/**
 * DataProvider's database helper on a database that an older app version left (job 19).
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderUpgradeTest {

	/**
	 * The file name must match the one DataProvider's helper opens, or the hand-made database
	 * would never be upgraded.
	 */
	private static final String DATABASE = "com.misalor.vibes.db";

	private Application app;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aVersion1Or2DatabaseGetsTheCustomTableAndThePremiumIdsRenamed() throws Exception {
		for (int version = 1; version <= 2; version++) {
			// Deleting first makes each pass start from an empty file, not from the database the
			// previous pass upgraded.
			app.deleteDatabase(DATABASE);
			File file = app.getDatabasePath(DATABASE);
			// The databases directory may not exist yet, since the app has not opened a database
			// in this test.
			file.getParentFile().mkdirs();
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
			if (version == 1) {
				old.execSQL("CREATE TABLE vibes(contact_id INTEGER PRIMARY KEY, vibe_id TEXT)");
			} else {
				// Version 2 already has the custom table; version 1 does not, so its upgrade must
				// create one.
				old.execSQL("CREATE TABLE vibes(contact_id INTEGER PRIMARY KEY, vibe_id TEXT, vibe_is_custom INTEGER DEFAULT 0)");
				old.execSQL("CREATE TABLE custom_vibes(_id INTEGER PRIMARY KEY, name TEXT UNIQUE, data BLOB)");
			}
			old.execSQL("INSERT INTO vibes(contact_id, vibe_id) VALUES (1, 'weapon'), (2, 'ramp_up'), (3, 'bee')");
			// The stored user version is what tells the helper to upgrade from 1 or 2.
			old.setVersion(version);
			old.close();

			DataProvider dataProvider = DataProvider.getNewInstance(app);
			// 'weapon' and 'ramp_up' read back with '_managed' added, while 'bee' stays as it was.
			assertEquals("weapon_managed", dataProvider.getContactVibe(1).getId());
			assertEquals("ramp_up_managed", dataProvider.getContactVibe(2).getId());
			assertEquals("bee", dataProvider.getContactVibe(3).getId());
			// The save needs a working custom_vibes table after the upgrade from either version.
			dataProvider.saveCustomVibe("Mine", new ArrayList<CustomViBeRecorder.RecordElement>());
			assertEquals("Mine", dataProvider.getCustomVibes().get(0).getText());
			// Closing releases the file before the next pass deletes it.
			dataProvider.close();
		}
	}
}
