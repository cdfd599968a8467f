package com.misalor.vibes;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.ContactsContract;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the phone's contacts (ContactsContract.Contacts.CONTENT_URI and below) through the
 * ContentResolver and tells each listener when they change.
 */
public class ContactsObserver extends ContentObserver {

	public interface ContactsChangeListener {
		/**
		 * Called on the thread that reported the change, not necessarily the UI thread.
		 */
		void onContactsChange();
	}

	private final Context ctx;

	private final List<ContactsChangeListener> listeners = new CopyOnWriteArrayList<ContactsChangeListener>();

	private ContactsObserver(Context ctx) {
		// no handler: changes are passed on at once on the reporting thread
		super(null);
		this.ctx = ctx;
	}

	/**
	 * Starts watching the contacts; unregister() stops it.
	 */
	public static ContactsObserver register(Context ctx) {
		ContactsObserver observer = new ContactsObserver(ctx);
		ctx.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
		return observer;
	}

	public void addContactsChangeListener(ContactsChangeListener l) {
		listeners.add(l);
	}

	public void unregister() {
		ctx.getContentResolver().unregisterContentObserver(this);
	}

	@Override
	public void onChange(boolean selfChange) {
		for (ContactsChangeListener l : listeners) {
			l.onContactsChange();
		}
	}
}
