/*
 * Sends text SMS with report receivers and brings phone numbers into one comparable form. sendSMS
 * registers a receiver for each report action and then hands the text to the platform SmsManager.
 * The PendingIntents it passes broadcast those actions once the radio reports. toStandardFormat is
 * pure string work, so numbers typed in different ways, such as with a 00 prefix or with
 * separators, end up equal.
 */
package de.torlatec.android.tools.sms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

public class SmsTools {

	public static String tag = "SmsTools";

	/**
	 * Both PendingIntents are built with request code 0 and these fixed actions, so every send
	 * reuses the same two PendingIntents.
	 */
	static final String SMS_SENT = "de.torlatec.android.tools.sms.SMS_SENT";
	static final String SMS_DELIVERED = "de.torlatec.android.tools.sms.SMS_DELIVERED";

	/**
	 * Sends a text SMS. The receivers get the sent and the delivered report; where one is null,
	 * a receiver that only logs the report takes its place.
	 */
	public static void sendSMS(Context context, String phoneNumber, String message,
			BroadcastReceiver sendEvent, BroadcastReceiver deliveredEvent) {
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(SMS_DELIVERED), 0);

		if (sendEvent == null) sendEvent = new SmsSentReceiver(context);
		if (deliveredEvent == null) deliveredEvent = new SmsDeliveredReceiver(context);
		// The receivers are registered before the send, so even an immediate report finds them.
		context.registerReceiver(sendEvent, new IntentFilter(SMS_SENT));
		context.registerReceiver(deliveredEvent, new IntentFilter(SMS_DELIVERED));

		// A null service-centre address makes SmsManager use the phone's default one.
		SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}

	/**
	 * One form for a phone number however it is written: separators (spaces, dashes, slashes,
	 * dots, brackets) are dropped and a leading 00 becomes +. Example: "0049 (171) 123-45" gives
	 * "+4917112345".
	 */
	public static String toStandardFormat(String phoneNumber) {
		// "+" is not in the character class, so it survives; no country code is added, so
		// "(0171)555" gives "0171555".
		String number = phoneNumber.replaceAll("[\\s\\-/.()]", "");
		if (number.startsWith("00")) number = "+" + number.substring(2);
		return number;
	}
}
