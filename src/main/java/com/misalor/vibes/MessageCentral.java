package com.misalor.vibes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands messages to the phone's SMS or mail app by intent.
 */
public class MessageCentral {

	/**
	 * Opens the SMS app with the message ready to send to the number.
	 */
	public static void sendSms(Context ctx, String phoneNumber, String message) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phoneNumber, null));
		intent.putExtra("sms_body", message);
		startActivity(ctx, intent);
	}

	/**
	 * Opens the mail app with a mail to the address in toResource and the subject in
	 * subjectResource.
	 */
	public static void sendEmail(Context ctx, int toResource, int subjectResource) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", ctx.getString(toResource), null));
		intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(subjectResource));
		startActivity(ctx, intent);
	}

	private static void startActivity(Context ctx, Intent intent) {
		// A context that is no activity, such as a dialog's, can only start it in a new task.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}
}
