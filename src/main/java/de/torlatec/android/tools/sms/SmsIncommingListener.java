package de.torlatec.android.tools.sms;

/**
 * SMS Receiver listener.
 * Set listener with {@link SmsReceiver#setListener(SmsIncommingListener)}
 *
 */
public interface SmsIncommingListener {

	
	/**
	 * Called on a new incoming SMS.
	 * @param senderPhoneNr The originating phone number
	 * @param message The message
	 */
	void inCommingSMS(String senderPhoneNr, String message);

}
