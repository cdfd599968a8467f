/*
 * Reacts to phone-state and incoming-SMS broadcasts by playing a vibration pattern chosen for the
 * sender. onReceive acts only on a ringing call or a received text, and it keeps an in-call flag
 * across broadcasts in a static field. It checks the user's vibration settings through
 * VibrationManager and switches the system's own ringer vibration off. It then resolves the
 * sender's number to a contact id with getContactId, fetches that contact's Vibe from
 * DataProvider, and falls back to the default Vibe. Call vibrations repeat until a HangupListener
 * sees the call answered or ended, while text vibrations play the vibe's preview repetitions in
 * the background.
 */
package com.misalor.vibes;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.misalor.vibes.VibrationManager.VibeType;
import com.misalor.vibes.domain.Vibe;
import com.misalor.vibes.view.util.UIHelperFunctions;

public class IncomingCallReceiver extends BroadcastReceiver {

	/**
	 * Sentinel returned by getContactId when no contact matches; onReceive then skips the
	 * per-contact lookup in DataProvider.
	 */
	private static final int VALUE_NOT_FOUND = -1;

	private static final String TAG = IncomingCallReceiver.class
			.getSimpleName();

	/**
	 * Static because the OFFHOOK/IDLE broadcasts that set it and the later RINGING or SMS
	 * broadcast that reads it arrive in separate onReceive calls, possibly on separate receiver
	 * objects.
	 */
	private static boolean ongoingCall = false;

	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	@Override
	public void onReceive(Context context, Intent intent) {
		DataProvider dp = null;
		try {
			String action = intent.getAction();
			dp = DataProvider.getNewInstance(context);
			// Becomes true only for a RINGING state or an SMS carrying at least one PDU; every
			// other broadcast at most updates ongoingCall.
			boolean operate = false;
			VibeType vtype = VibeType.PHONE;
			String PhoneNumber = null;
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				String state = intent
						.getStringExtra(TelephonyManager.EXTRA_STATE);
				operate = TelephonyManager.EXTRA_STATE_RINGING.equals(state);
				PhoneNumber = intent
						.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				Log.i(TAG, "Incomming call from number " + PhoneNumber);

				// Non-ringing states only update the call flag: OFFHOOK means a call is active,
				// IDLE means none, and any other state leaves the flag as it was.
				if (!operate) {
					if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
						ongoingCall = true;
						Log.d(TAG, "call ongoing");
					} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
						ongoingCall = false;
						Log.d(TAG, "no call ongoing");
					}
				}
			} else if (SMS_RECEIVED_ACTION.equals(action)) {
				vtype = VibeType.SMS;
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					Object[] pdus = (Object[]) bundle.get("pdus");
					// Only the first PDU is decoded, and it is used just for its originating
					// address.
					if (pdus.length > 0) {
						SmsMessage msg = SmsMessage
								.createFromPdu((byte[]) pdus[0]);
						PhoneNumber = msg.getOriginatingAddress();
						operate = true;
						Log.i(TAG, "Incomming text from number " + PhoneNumber);
					}
				}
			}
			if (operate) {
				boolean vibeduringcall = dp.getVibeDuringCall();
				// A call already in progress suppresses vibration for a new call or text unless
				// the vibe-during-call setting is on.
				if ((ongoingCall == false) || vibeduringcall) {
					VibrationManager manager = new VibrationManager(context);
					if (manager.shouldVibe(vtype)) {

						// Turning the system ringer vibration off keeps it from running on top of
						// the pattern played below; the change stays in the device settings after
						// this broadcast.
						if (manager.isSystemVibrationOn()) {
							Log.w(TAG, "System vibration is on. Turn it off.");
							manager.turnSystemVibrationOff();
						}

						int contactID = getContactId(context, PhoneNumber);
						Vibe vibe = null;
						if (contactID != VALUE_NOT_FOUND) {
							vibe = dp.getContactVibe(contactID);
						}

						// Falls back to the default vibe when the number matches no contact, the
						// contact has no stored vibe, or the stored vibe is itself of DEFAULT
						// type.
						if (vibe == null
								|| (vibe.getType() == Vibe.ItemType.DEFAULT)) {
							vibe = dp.getDefaultVibe();
						}
						// call manager to vibrate
						Log.i(TAG, "Starting vibration");
						if (vtype == VibeType.PHONE) {
							// Integer.MAX_VALUE repetitions keep the pattern looping for the whole
							// ring; this play variant runs on a background task and returns at
							// once, and the listener registered next stops it on OFFHOOK or IDLE.
							manager.play(vibe, Integer.MAX_VALUE);
							TelephonyManager telephoneManager = (TelephonyManager) context
									.getSystemService(Context.TELEPHONY_SERVICE);
							telephoneManager.listen(new HangupListener(manager,
									telephoneManager),
									PhoneStateListener.LISTEN_CALL_STATE);
						} else {
							// A text plays the vibe's preview repetition count on a background
							// task.
							manager.play(vibe, true);
						}
					}

				}
			}
		} catch (Throwable thr) {
			// Any failure is logged and swallowed, so a bad broadcast cannot crash the receiver;
			// the finally block still closes the DataProvider.
			UIHelperFunctions.logException(thr, TAG);
		} finally {
			if (dp != null)
				dp.close();
		}
	}

	/**
	 * Queries the PhoneLookup filter URI with the URL-encoded number and returns the _ID of the
	 * first matching row, or VALUE_NOT_FOUND when the cursor is empty.
	 */
	private int getContactId(Context ctx, String phoneNumber) {
		Uri contactUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		ContentResolver cr = ctx.getContentResolver();
		Cursor phoneCursor = cr.query(contactUri, null, null, null, null);

		int contactId = VALUE_NOT_FOUND;

		// is there a contact associated to this number
		if (phoneCursor.moveToFirst()) {
			contactId = phoneCursor.getInt(phoneCursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			Log.d(TAG, "Found contact " + contactId + " for number "
					+ phoneNumber);
		} else {
			Log.i(TAG, "No contact found with number " + phoneNumber);
		}

		phoneCursor.close();

		return contactId;
	}

	// This class listens for call events. When the call is answered or
	// ended the vibration is stopped
	private class HangupListener extends PhoneStateListener {
		/**
		 * Manager that is playing the looping call vibration; this listener's only job is to stop
		 * it.
		 */
		private VibrationManager vibrationManager;
		private TelephonyManager telephonyManager;

		public HangupListener(VibrationManager _vibrationManager,
				TelephonyManager telephonyManager) {
			this.vibrationManager = _vibrationManager;
			this.telephonyManager = telephonyManager;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// the call was answered or ended
				Log.i(TAG, "Stoping vibration");

				vibrationManager.stop();
				// remove the listener
				telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
				// References are dropped after unregistering so the listener no longer holds the
				// manager or its context.
				vibrationManager = null;
				telephonyManager = null;
				break;
			}
		}
	}
}
