package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push service's client library (not served by any registry): only the members
 * that the app calls. It also plays the push service's part of registration: it makes an id for
 * this app and sender, keeps it, and delivers it to the app's GCMIntentService.
 */
public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String registrationId = context.getPackageName() + ":" + String.join(",", senderIds) + ":"
				+ UUID.randomUUID();
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
		deliver(context, GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
	}

	public static void unregister(Context context) {
		String registrationId = getRegistrationId(context);
		preferences(context).edit().remove(PROPERTY_REG_ID).commit();
		deliver(context, GCMBaseIntentService.EXTRA_UNREGISTERED, registrationId);
	}

	private static void deliver(Context context, String extra, String value) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(extra, value);
		context.startService(intent);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
